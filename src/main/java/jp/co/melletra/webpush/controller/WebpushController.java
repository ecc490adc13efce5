/*
 * Exposes the /tokens HTTP endpoints for a web-push demo: storing browser push tokens, sending a
 * fixed notification to a topic through Firebase Cloud Messaging, and serving config files from a
 * local directory. At bean start-up the default FirebaseApp is created from the credentials file
 * named by google.application.credentials. sendtopic depends on that step, because
 * FirebaseMessaging.getInstance() uses the default app. Both token endpoints turn the request into
 * an OptinRequest and pass it to OptinService.register, which returns the stored id and token.
 * Cross-origin requests are allowed on every endpoint.
 */
package jp.co.melletra.webpush.controller;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.WebpushConfig;
import com.google.firebase.messaging.WebpushNotification;

import jakarta.annotation.PostConstruct;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;

import jp.co.melletra.webpush.dto.OptinRequest;
import jp.co.melletra.webpush.dto.OptinResponse;
import jp.co.melletra.webpush.dto.RegistrationRequest;
import jp.co.melletra.webpush.service.OptinService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.Errors;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/tokens")
public class WebpushController {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebpushController.class);

	/**
	 * Injected through the constructor; both token-storing endpoints delegate to it.
	 */
	private OptinService optinService;

	/**
	 * Path to the service-account JSON file, opened by initFirebase as a plain file-system path.
	 */
	@Value("${google.application.credentials}")
	private String fbAuthPath;

	public WebpushController(OptinService optinService) {
		this.optinService = optinService;
	}

	/**
	 * Initialises the default FirebaseApp from the service-account file, once, when the bean starts.
	 */
	@PostConstruct
	public void initFirebase() throws IOException {
		// GoogleCredentials.fromStream reads the whole stream before the try block closes the
		// file, so the built options no longer need it.
		try (FileInputStream serviceAccount = new FileInputStream(fbAuthPath)) {
			FirebaseApp.initializeApp(FirebaseOptions.builder()
					.setCredentials(GoogleCredentials.fromStream(serviceAccount))
					.build());
		}
	}

	@GetMapping(value = "/sendtopic")
	public String sendtopic() {

		String topic = "demo_topic";

		try {

			// The click_action entry goes into the notification's custom data, alongside the
			// title, body and icon.
			WebpushNotification webpushNotification = WebpushNotification.builder()
				.setTitle("トピックタイトルWPNF")
				.setBody("トピックボディWPNF")
				.setIcon("firebase-logo.png")
				.putCustomData("click_action", "https://webpush-demo.example/sample.html")
				.build();

			WebpushConfig webpushConfig = WebpushConfig.builder()
				.setNotification(webpushNotification)
				.build();

			Message message = Message.builder()
					.setWebpushConfig(webpushConfig)
					.setTopic(topic)
					.build();

			// send returns the message ID assigned by FCM, which is only printed here.
			String response = FirebaseMessaging.getInstance().send(message);
			System.out.println("Successfully sent message: " + response);

		} catch (Exception e) {
			// Failures are printed here, and the method returns the same text whether or not the
			// send went through.
			e.printStackTrace();
		}

		return "send to topic:" + topic;
	}

	@GetMapping
	public String hello() {
		LOGGER.error("test");
		LOGGER.debug("test(debug)");
		return "Hello!";
	}

	@PostMapping(value = "/registrationid")
	public OptinResponse registrationid(@Validated @RequestBody RegistrationRequest registrationRequest, Errors errors) {
		LOGGER.debug(registrationRequest.toString());
		// Only the token and user agent are copied across; sender_id and old_resigtration_id from
		// the request are not used.
		OptinRequest optinRequest = new OptinRequest();
		optinRequest.setToken(registrationRequest.getRegistration_id());
		optinRequest.setUserAgent(registrationRequest.getUser_agent());
		return optinService.register(optinRequest);
	}

	/**
	 * The {filename:.*} pattern lets the variable keep its dots, so a name such as conf.json
	 * arrives whole.
	 */
	@GetMapping("/fcm/conf/{filename:.*}")
	public ResponseEntity<Resource> downloadFcmconf(@PathVariable String filename) {
		// The path is relative to the process working directory, not the classpath, so it points
		// into the source tree only when the app runs from the project root.
		Path path = Path.of("src/main/resources/vptoken", filename);
		// only files inside the config directory may be served
		Path baseDir = Path.of("src/main/resources/vptoken").toAbsolutePath().normalize();
		// Example: filename ../app.properties normalizes to the parent of vptoken, fails
		// startsWith and gets 400 before any file is touched.
		if (!path.toAbsolutePath().normalize().startsWith(baseDir)) {
			return ResponseEntity.badRequest().build();
		}
		Resource resource = new PathResource(path);
		if (!resource.exists()) {
			return ResponseEntity.notFound().build();
		}
		// The download name is the last path segment of the resolved file.
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-Disposition", "attachment; filename=\"" + resource.getFilename() + "\"")
				.body(resource);
	}

	/**
	 * Here the body is already an OptinRequest, so a group value in it reaches the service and
	 * triggers the device-group step before the insert.
	 */
	@PostMapping
	public OptinResponse post(@Validated @RequestBody OptinRequest optinRequest, Errors errors) {
		LOGGER.debug(optinRequest.toString());
		OptinResponse registered = optinService.register(optinRequest);
		LOGGER.debug(registered.toString());
		return registered;
	}

}
