/*
 * Fetches a licence key from the licence service once a day, stores it in the licence file and
 * verifies it through the inherited verifyLicence. When no server answers, or the answer carries
 * code 4096 or 8192, it checks the file already on disk instead. Subclasses supply the hardware
 * id, application data, licence path and base verification properties, and receive the outcome
 * through afterOnlineLicenceVerify. getOnlineLicence builds the request from those values plus
 * host name and local addresses and tries each configured server in turn. checkLicence then saves
 * and verifies the new key, checks the existing file, or deletes the file.
 */
package su.obvaza.licence.online.service;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

import retrofit2.Response;

import su.obvaza.licence.online.dto.OnlineLicenceRequest;
import su.obvaza.licence.online.dto.OnlineLicenceResponse;
import su.obvaza.licence.online.rest.OnlineLicenceApi;
import su.obvaza.licence.service.LicenceVerificationService;

public abstract class CheckOnlineLicenceService extends LicenceVerificationService {

    private static final Logger log = LoggerFactory.getLogger(CheckOnlineLicenceService.class);
    private static final String ONLINE_LICENCE_URL = "/get/online/licence";

    /**
     * Spring splits a comma-separated value into this list; servers are tried in list order, each
     * written as host or host:port without a scheme.
     */
    @Value("${licencecenter.url: licence.vendor.example:8085}")
    private List<String> urls;

    @Value("${licencecenter.contragentId:}")
    private String contragentId;

    @Autowired
    private OnlineLicenceApi onlineLicenceApi;

    protected abstract String getHardwareId();

    protected abstract String getAppType();

    protected abstract String getAppVersion();

    /**
     * Both verify helpers put a key into the returned map, so it must be modifiable.
     */
    protected abstract Map<String, String> getDefaultServiceProperties();

    protected abstract String getLicencePath();

    protected abstract void afterOnlineLicenceVerify(boolean success);

    /**
     * Runs once when scheduling starts and then 24 hours after each run finishes, so a slow server
     * delays the next check instead of overlapping it.
     */
    @Scheduled(fixedDelay = 24, timeUnit = TimeUnit.HOURS)
    protected void checkLicence() {
        log.info("Checking licence, be patient...");

        // Ends up null or empty only when the chosen verification reports no error;
        // afterOnlineLicenceVerify treats that emptiness as success.
        String licenceError;

        OnlineLicenceResponse licence = getOnlineLicence();

        if (Objects.nonNull(licence)) {
            if (licence.isSuccess()) {
                log.info("New online licence has been received");
                String licenceKey = licence.getLicenceKey();
                // The key is saved before it is verified, so the file is replaced even if
                // verification then fails.
                saveLicenceFile(licenceKey);
                licenceError = verifyOnlineLicence(licenceKey);
            } else {
                // for these codes the saved licence file is kept and checked instead
                if (licence.getCode() == 4096 || licence.getCode() == 8192) {
                    log.error("Cannot get online licence: code {}, error {}", licence.getCode(), licence.getMessage());
                    licenceError = checkExistingLicence();
                } else {
                    log.error("Cannot get online licence: code {}, error {}", licence.getCode(), licence.getMessage());
                    // Any other refusal counts as a failed check: the server's message becomes the
                    // error and the saved file is removed, so later fallbacks cannot use it.
                    licenceError = licence.getMessage();
                    deleteLicenceFile();
                }
            }
        } else {
            // Reached when every server failed or returned a non-2xx status, when no server is
            // configured, and when a 2xx reply had no body.
            log.error("Cannot get online licence");
            licenceError = checkExistingLicence();
        }
        // Example: a 4096 reply with a valid saved file gives an empty error, so the subclass is
        // told true.
        afterOnlineLicenceVerify(StringUtils.isEmpty(licenceError));
    }

    /**
     * Verifies the saved licence by passing its path under the licencePath key instead of the key
     * text.
     */
    private String checkExistingLicence() {
        log.info("Check licence file: {}", getLicencePath());

        Map<String, String> serviceProperties = getDefaultServiceProperties();
        serviceProperties.put("licencePath", getLicencePath());
        return verifyLicence(serviceProperties);
    }

    private String verifyOnlineLicence(String licence) {
        Map<String, String> serviceProperties = getDefaultServiceProperties();
        serviceProperties.put("licence", licence);
        return verifyLicence(serviceProperties);
    }

    /**
     * Returns the body of the first 2xx response, or null if no server gave one; a non-2xx reply
     * moves on to the next server without logging.
     */
    private OnlineLicenceResponse getOnlineLicence() {
        OnlineLicenceResponse result = null;

        OnlineLicenceRequest requestBody = OnlineLicenceRequest.builder()
                .hardwareId(getHardwareId())
                .appType(getAppType())
                .appVersion(getAppVersion())
                .contragentGuid(contragentId)
                .hostname(getHostName())
                .ipAddresses(getIps())
                .build();

        for (String url : urls) {
            try {
                log.debug("Trying to connect to " + url);
                Response<OnlineLicenceResponse> response = onlineLicenceApi.getLicence(String.format("https://%s%s", url, ONLINE_LICENCE_URL), requestBody).execute();
                if (response.isSuccessful()) {
                    log.debug("Connect to {}", url);
                    result = response.body();
                    break;
                }
            } catch (IOException e) {
                log.debug("Failed to connect to {}", url);
                log.error(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Writes the key as UTF-8 and replaces any existing file; a null or empty key leaves the file
     * untouched, and write errors are only logged.
     */
    private void saveLicenceFile(String licenceData) {
        try {
            if (StringUtils.isNotEmpty(licenceData)) {
                FileUtils.writeStringToFile(new File(getLicencePath()), licenceData, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("Can't save licence file", e);
        }
    }

    /**
     * A missing file is not an error; other I/O failures are logged and the check carries on.
     */
    private void deleteLicenceFile() {
        try {
            log.info("Licence file {} will be deleted", getLicencePath());
            File file = new File(getLicencePath());
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            log.error("Can't delete licence file", e);
        }
    }

    /**
     * Collects the addresses of interfaces that are not loopback, virtual or point-to-point and
     * whose display name does not match the filter below. Any exception yields an empty list, so
     * the request is still sent.
     */
    private List<String> getIps() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<String> addresses = new ArrayList<>();
            for (NetworkInterface net : Lists.newArrayList(IteratorUtils.asIterator(interfaces))) {
                // For example "docker0", "br-1a2b" and "veth12" are skipped, as is any other name
                // containing one of these substrings.
                boolean isIgnoreableInet = net.getDisplayName().matches("^.*?(docker|br|lo|veth).*$");
                if (!isIgnoreableInet && !net.isLoopback() && !net.isVirtual() && !net.isPointToPoint()) {
                    for (InterfaceAddress interfaceAddress : net.getInterfaceAddresses()) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        String addr = inetAddress.toString().replace("/", "");
                        addresses.add(addr);
                    }
                }
            }
            return addresses;
        } catch (Exception e) {
            log.debug("Failed to get network interfaces {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Falls back to an empty string, so a name-resolution failure never stops the request.
     */
    private String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("Failed to get hostName {}", e.getMessage());
            return "";
        }
    }
}
