/*
 * Turns a startup failure caused by PropertyNotSetException into a Spring Boot failure report that
 * names the missing property and tells the user to set it in application.properties.
 */
package su.obvaza.licence.online;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

public class PropertyFailureAnalyzer extends AbstractFailureAnalyzer<PropertyNotSetException> {

    @Override
    protected FailureAnalysis analyze(Throwable rootFailure, PropertyNotSetException cause) {
        // The exception is passed as the cause, so the report keeps its stack trace.
        return new FailureAnalysis(getDescription(cause), getAction(cause), cause);
    }

    private String getDescription(PropertyNotSetException ex) {
        return String.format("The property %s is required", ex.getPropertyName());
    }

    private String getAction(PropertyNotSetException ex) {
        return String.format("Check your application.properties file and set correct value to %s", ex.getPropertyName());
    }

}
