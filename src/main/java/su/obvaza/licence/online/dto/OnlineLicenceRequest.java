/*
 * Request body sent to the licence endpoint to describe this installation; Lombok generates the
 * builder, both constructors and the getters, and Gson writes each field under its own name.
 */
package su.obvaza.licence.online.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class OnlineLicenceRequest {

    private String contragentGuid;
    private String hardwareId;
    private String haspNumber;
    private String hostname;
    private List<String> ipAddresses;
    private String appType;
    private String appVersion;
}
