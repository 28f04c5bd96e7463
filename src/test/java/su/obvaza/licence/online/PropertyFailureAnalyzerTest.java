/*
 * Starts the example application with an empty licencecenter.contragentId and expects startup to
 * fail, with PropertyNotSetException at the root of the cause chain. It also expects the captured
 * console output to carry the report that names the property and tells where to set it.
 */
package su.obvaza.licence.online;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import su.obvaza.licence.online.example.ExampleApplication;

@ExtendWith(OutputCaptureExtension.class)
class PropertyFailureAnalyzerTest {

    @Test
    void blankContragentIdStopsStartupWithReport(CapturedOutput output) {
        // The empty value after the equals sign counts as not set, and a command-line argument
        // overrides any value from application.properties.
        assertThatThrownBy(() -> SpringApplication.run(ExampleApplication.class, "--licencecenter.contragentId="))
                .hasRootCauseInstanceOf(PropertyNotSetException.class);

        assertThat(output).contains("The property licencecenter.contragentId is required",
                "Check your application.properties file and set correct value to licencecenter.contragentId");
    }
}
