/*
 * Stand-in for the maker's licence verifier, which can't be had. It never finds a licence valid:
 * whatever it is given, it logs why it refused and returns that as the error.
 */
package su.obvaza.licence.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceVerificationService {

    private static final Logger log = LoggerFactory.getLogger(LicenceVerificationService.class);

    /**
     * Takes the licence text from {@code licence}, else reads the file at {@code licencePath}.
     * Returns an error text, where null or empty would mean valid; this stand-in always refuses.
     */
    protected String verifyLicence(Map<String, String> serviceProperties) {
        String licencePath = serviceProperties.get("licencePath");
        String error = "Licence refused: this stand-in verifies no licence";

        if (serviceProperties.get("licence") == null) {
            try {
                Files.readString(Path.of(String.valueOf(licencePath)));
            } catch (IOException e) {
                error = "No licence file " + licencePath;
            }
        }

        log.error(error);
        return error;
    }
}
