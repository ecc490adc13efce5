/*
 * Integration tests that boot the whole application, call the /tokens endpoints over HTTP through
 * TestRestTemplate, and then check the stored rows directly through the mapper. The service and
 * controller beans are also called directly to test lookups, updates, deletes and the path check
 * on configuration downloads. Each test registers fresh random UUID tokens, so no test depends on
 * another or on rows already in the database. Console output is captured to confirm that the topic
 * send logs a message sent through FCM.
 */
package jp.co.melletra.webpush;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import jp.co.melletra.webpush.controller.WebpushController;
import jp.co.melletra.webpush.dto.OptinData;
import jp.co.melletra.webpush.dto.OptinRequest;
import jp.co.melletra.webpush.dto.OptinResponse;
import jp.co.melletra.webpush.repository.OptinMapper;
import jp.co.melletra.webpush.service.OptinService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * RANDOM_PORT starts a real embedded server, and the injected TestRestTemplate is bound to that
 * port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class WebpushApplicationTests {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private OptinService optinService;

	@Autowired
	private OptinMapper mapper;

	@Autowired
	private WebpushController controller;

	/**
	 * Posts the request as JSON to /tokens and maps the reply into an OptinResponse; a null group
	 * is sent unchanged.
	 */
	private OptinResponse register(String token, String userAgent, String group) {
		OptinRequest request = new OptinRequest();
		request.setToken(token);
		request.setUserAgent(userAgent);
		request.setGroup(group);
		return rest.postForObject("/tokens", request, OptinResponse.class);
	}

	@Test
	void hello() {
		assertThat(rest.getForObject("/tokens", String.class)).isEqualTo("Hello!");
	}

	@Test
	void registrationidStoresTokenAndUserAgent() {
		String token = UUID.randomUUID().toString();
		// Posts a raw map so the JSON keys are exactly the snake_case names this endpoint reads,
		// with the old id left empty.
		OptinResponse response = rest.postForObject("/tokens/registrationid",
				Map.of("sender_id", "1", "registration_id", token, "old_resigtration_id", "", "user_agent", "UA"),
				OptinResponse.class);
		OptinData stored = mapper.select(response.getOptinId());
		assertThat(stored.getToken()).isEqualTo(token).isEqualTo(response.getToken());
		assertThat(stored.getUserAgent()).isEqualTo("UA");
		// A freshly inserted row must carry identical create and update dates.
		assertThat(stored.getCreateDate()).isNotNull().isEqualTo(stored.getUpdateDate());
	}

	@Test
	void optinWithBlankGroupIsStoredWithoutGroupName() {
		// A group of one space counts as blank, so no group name comes back, yet the row is still
		// stored.
		OptinResponse response = register(UUID.randomUUID().toString(), "UA", " ");
		assertThat(response.getGroupName()).isNull();
		assertThat(mapper.select(response.getOptinId()).getToken()).isEqualTo(response.getToken());
	}

	@Test
	void optinWithGroupIsEnrolledAndStored() {
		OptinResponse response = register(UUID.randomUUID().toString(), "UA", "any");
		// The response must name demo_group even though the group asked for was "any".
		assertThat(response.getGroupName()).isEqualTo("demo_group");
		assertThat(mapper.select(response.getOptinId()).getToken()).isEqualTo(response.getToken());
	}

	@Test
	void sendtopicReachesFcm(CapturedOutput output) {
		assertThat(rest.getForObject("/tokens/sendtopic", String.class)).isEqualTo("send to topic:demo_topic");
		// The captured stdout must hold the success log line with a message name under
		// projects/demo-project.
		assertThat(output.getOut()).contains("Successfully sent message: projects/demo-project/messages/");
	}

	@Test
	void fcmConfDownloadStaysInsideItsFolder() throws Exception {
		// The relative path resolves against the working directory, so this test must run from the
		// project root.
		byte[] file = Files.readAllBytes(Path.of("src/main/resources/vptoken/firebase-config.json"));
		assertThat(rest.getForObject("/tokens/fcm/conf/firebase-config.json", byte[].class)).isEqualTo(file);
		// Calling the controller method directly hands it the raw ../ segment, and it must answer
		// 400 rather than read a file outside the folder.
		assertThat(controller.downloadFcmconf("../application.properties").getStatusCode().value()).isEqualTo(400);
	}

	@Test
	void lookups() {
		OptinResponse first = register(UUID.randomUUID().toString(), "UA", null);
		OptinResponse second = register(UUID.randomUUID().toString(), "UA", null);
		// retrieve() lists every row, so rows from other tests may appear; contains only checks
		// that these two are among them.
		assertThat(optinService.retrieve()).extracting(OptinResponse::getToken)
				.contains(first.getToken(), second.getToken());
		assertThat(optinService.retrieve(second.getOptinId()).getToken()).isEqualTo(second.getToken());
		assertThat(optinService.retrieveByToken(first.getToken()).getOptinId()).isEqualTo(first.getOptinId());
		// An unknown id or token must yield null rather than an exception.
		assertThat(optinService.retrieve(-1)).isNull();
		assertThat(optinService.retrieveByToken(UUID.randomUUID().toString())).isNull();
	}

	@Test
	void updateByTokenRewritesUserAgent() {
		OptinResponse registered = register(UUID.randomUUID().toString(), "old", null);
		OptinRequest request = new OptinRequest();
		request.setToken(registered.getToken());
		request.setUserAgent("new");
		assertThat(optinService.updateByToken(request).getOptinId()).isEqualTo(registered.getOptinId());
		OptinData stored = mapper.select(registered.getOptinId());
		assertThat(stored.getUserAgent()).isEqualTo("new");
		// isAfter needs the update timestamp to be strictly later than the insert's, not merely
		// equal to it.
		assertThat(stored.getUpdateDate()).isAfter(stored.getCreateDate());
		request.setToken(UUID.randomUUID().toString());
		// A token with no row updates nothing and returns null.
		assertThat(optinService.updateByToken(request)).isNull();
	}

	@Test
	void deleteRemovesTheRow() {
		OptinResponse byId = register(UUID.randomUUID().toString(), "UA", null);
		OptinResponse byToken = register(UUID.randomUUID().toString(), "UA", null);
		// delete echoes the id it was given and deleteByToken echoes the token, and then both rows
		// must be gone.
		assertThat(optinService.delete(byId.getOptinId())).isEqualTo(byId.getOptinId());
		assertThat(optinService.deleteByToken(byToken.getToken())).isEqualTo(byToken.getToken());
		assertThat(mapper.select(byId.getOptinId())).isNull();
		assertThat(mapper.selectByToken(byToken.getToken())).isNull();
	}

}
