/*
 * Starts the Spring Boot application, whose package is the root that component scanning and
 * auto-configuration search from.
 */
package jp.co.melletra.webpush;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WebpushApplication {

	public static void main(String[] args) {
		SpringApplication.run(WebpushApplication.class, args);
	}

}
