/*
 * Runs the licence check end to end over HTTPS against MockWebServer instances. Each test starts a
 * Spring context holding the REST client configuration and the example service, pointed at one or
 * two servers. It then calls checkLicence directly and inspects the licence file, the captured log
 * and the recorded request. The cases are a refusal with code 1, a failing server followed by a
 * code 4096 refusal, and no reachable server.
 */
package su.obvaza.licence.online.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import su.obvaza.licence.online.dto.OnlineLicenceRequest;
import su.obvaza.licence.online.example.ExampleApplication.ExampleLicenceService;
import su.obvaza.licence.online.rest.OnlineLicenceRestClientConfiguration;

/**
 * Runs the check through the library's REST client against HTTPS mock servers that only refuse.
 */
@ExtendWith(OutputCaptureExtension.class)
class CheckOnlineLicenceServiceTest {

    @TempDir
    static Path dir;

    /**
     * This is built once and reused by each test's servers, so they all present the certificate
     * that the trust store holds.
     */
    private static HandshakeCertificates serverCertificates;

    /**
     * JUnit makes a new test instance per method by default, so each test gets fresh servers with
     * empty queues.
     */
    private final MockWebServer first = new MockWebServer();
    private final MockWebServer second = new MockWebServer();
    /**
     * This is set by start and closed in tearDown.
     */
    private ConfigurableApplicationContext context;
    private Path licenceFile;

    /**
     * The client trusts the mock servers' certificate through the JVM's trust store, as it would a
     * real server's.
     */
    @BeforeAll
    static void trustServerCertificate() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, and a KeyStore must be loaded before any entry
        // can be set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate.certificate());
        Path trustStoreFile = dir.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // The default SSL context reads these properties when it is first created and then keeps
        // them. They must therefore be set before any HTTPS client in this JVM builds that
        // context.
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @BeforeEach
    void setUp() throws IOException {
        // This must come before each server starts, which happens at its first getPort call in
        // start. The false argument means no proxy tunnelling.
        first.useHttps(serverCertificates.sslSocketFactory(), false);
        second.useHttps(serverCertificates.sslSocketFactory(), false);
        // The file is rewritten before every test because a refusal with code 1 deletes it.
        licenceFile = Files.writeString(dir.resolve("saved.licence"), "saved licence");
    }

    @AfterEach
    void tearDown() throws IOException {
        context.close();
        first.shutdown();
        second.shutdown();
    }

    /**
     * Starts the REST client configuration and the example's service, with no scheduler, asking
     * the given servers in order.
     */
    private CheckOnlineLicenceService start(MockWebServer... servers) {
        // Ports are joined in the order given, with no scheme. For example, servers on ports 40001
        // and 40002 give "localhost:40001,localhost:40002".
        String urls = Arrays.stream(servers).map(server -> "localhost:" + server.getPort()).collect(Collectors.joining(","));
        // ExampleApplication itself is left out, so there is no @EnableScheduling. The check runs
        // only when a test calls it.
        context = new SpringApplicationBuilder(OnlineLicenceRestClientConfiguration.class, ExampleLicenceService.class)
                .run("--licencecenter.url=" + urls, "--licencecenter.contragentId=contragent-1", "--licence.path=" + licenceFile);
        return context.getBean(CheckOnlineLicenceService.class);
    }

    private static MockResponse refusal(int code) {
        // The status defaults to 200, so only the JSON code decides the outcome. refusal(1), for
        // example, gives {"code": 1, "message": "Refused"}.
        return new MockResponse().setBody(String.format("{\"code\": %d, \"message\": \"Refused\"}", code));
    }

    @Test
    void otherRefusalDeletesSavedLicence(CapturedOutput output) throws Exception {
        first.enqueue(refusal(1));

        start(first).checkLicence();

        assertThat(licenceFile).doesNotExist();
        assertThat(output).contains("Licence is not valid");
        // checkLicence has already returned, so the request is queued and takeRequest does not
        // wait.
        RecordedRequest request = first.takeRequest();
        assertThat(request.getPath()).isEqualTo("/get/online/licence");
        assertThat(request.getHeader("Authorization")).isEqualTo("Bearer contragent-1");
        OnlineLicenceRequest sent = new Gson().fromJson(request.getBody().readUtf8(), OnlineLicenceRequest.class);
        assertThat(sent).extracting(OnlineLicenceRequest::getContragentGuid, OnlineLicenceRequest::getHardwareId,
                        OnlineLicenceRequest::getAppType, OnlineLicenceRequest::getAppVersion, OnlineLicenceRequest::getHostname)
                .containsExactly("contragent-1", "example-hardware-id", "example", "1.0.0", InetAddress.getLocalHost().getHostName());
    }

    @Test
    void failedServerIsPassedAndCode4096KeepsSavedLicence(CapturedOutput output) {
        // A server error must not end the check. Exactly one request per server shows that the
        // client moves on to the next URL without retrying.
        first.enqueue(new MockResponse().setResponseCode(500));
        second.enqueue(refusal(4096));

        start(first, second).checkLicence();

        assertThat(first.getRequestCount()).isEqualTo(1);
        assertThat(second.getRequestCount()).isEqualTo(1);
        assertThat(licenceFile).exists();
        assertThat(output).contains("Check licence file: " + licenceFile, "Licence is not valid");
    }

    @Test
    void noServerReachableChecksSavedLicence(CapturedOutput output) throws IOException {
        CheckOnlineLicenceService service = start(first);
        // Shutting down after start leaves the configured port closed, so the connection attempt
        // fails.
        first.shutdown();

        service.checkLicence();

        assertThat(licenceFile).exists();
        assertThat(output).contains("Cannot get online licence", "Check licence file: " + licenceFile, "Licence is not valid");
    }
}
