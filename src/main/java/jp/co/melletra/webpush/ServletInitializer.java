/*
 * Lets the application start when deployed as a WAR in an external servlet container, by
 * registering WebpushApplication as the Spring configuration source.
 */
package jp.co.melletra.webpush;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(WebpushApplication.class);
	}

}
