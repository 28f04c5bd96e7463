/*
 * Shows how an application plugs into the licence library by subclassing
 * CheckOnlineLicenceService. The subclass supplies a fixed hardware id, app type and version, no
 * default service properties, and a licence path taken from configuration. It reports the outcome
 * only through a log line, which the tests match in captured output.
 */
package su.obvaza.licence.online.example;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import su.obvaza.licence.online.rest.OnlineLicenceRestClientConfiguration;
import su.obvaza.licence.online.service.CheckOnlineLicenceService;

/**
 * A back-end application's part in using the library: it enables scheduling, imports the REST
 * client configuration and supplies one {@link CheckOnlineLicenceService}. Started with
 * {@code mvn spring-boot:test-run}.
 */
@SpringBootApplication
@EnableScheduling
@Import(OnlineLicenceRestClientConfiguration.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Component
    public static class ExampleLicenceService extends CheckOnlineLicenceService {

        private static final Logger log = LoggerFactory.getLogger(ExampleLicenceService.class);

        /**
         * When licence.path is not set, this falls back to target/example.licence, relative to the
         * working directory. The service test points it at a temporary file.
         */
        @Value("${licence.path:target/example.licence}")
        private String licencePath;

        @Override
        protected String getHardwareId() {
            return "example-hardware-id";
        }

        @Override
        protected String getAppType() {
            return "example";
        }

        @Override
        protected String getAppVersion() {
            return "1.0.0";
        }

        @Override
        protected Map<String, String> getDefaultServiceProperties() {
            // A new, empty, mutable map is returned on each call, so entries a caller adds never
            // reach a shared instance.
            return new HashMap<>();
        }

        @Override
        protected String getLicencePath() {
            return licencePath;
        }

        /**
         * Only logs the outcome; a real application would enable or disable its features here.
         */
        @Override
        protected void afterOnlineLicenceVerify(boolean success) {
            // The tests match these exact texts, "Licence is valid" and "Licence is not valid", in
            // the captured output.
            log.info("Licence is {}", success ? "valid" : "not valid");
        }
    }
}
