package eldeno.noorex.dto;

import com.google.gson.annotations.SerializedName;

/**
 * cmd has no accessor here, so it is only filled by Gson from the CMD key.
 */
public class CommandDto {
    @SerializedName("CMD")
    private String cmd;
}
