/*
 * Parses JSON replies with Gson and checks that isSuccess is true only when code is 0 and message
 * is SUCCESS. A missing code, or any other message, gives false.
 */
package su.obvaza.licence.online.dto;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class OnlineLicenceResponseTest {

    private static boolean isSuccess(String json) {
        return new Gson().fromJson(json, OnlineLicenceResponse.class).isSuccess();
    }

    @Test
    void successNeedsCodeZeroAndMessageSuccess() {
        assertThat(isSuccess("{\"code\": 0, \"message\": \"SUCCESS\"}")).isTrue();
        assertThat(isSuccess("{\"message\": \"SUCCESS\"}")).isFalse();
        assertThat(isSuccess("{\"code\": 0, \"message\": \"OK\"}")).isFalse();
    }
}
