/*
 * Response body that Gson fills from the licence endpoint; isSuccess accepts only code 0 together
 * with the message exactly "SUCCESS", so a null code or any other text counts as failure.
 */
package su.obvaza.licence.online.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@Setter
@Getter
public class OnlineLicenceResponse {

    private Integer code;
    private String message;
    private String licenceKey;

    public boolean isSuccess(){
        return this.code != null && this.code == 0 && StringUtils.equals("SUCCESS", this.message);
    }
}
