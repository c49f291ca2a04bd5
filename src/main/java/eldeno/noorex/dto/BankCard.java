package eldeno.noorex.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * id has no SerializedName, so Gson maps it from a JSON field named "id".
 */
@Data
public class BankCard {
    Integer id;

    @SerializedName("card_mask")
    String cardMask;

    @SerializedName("card_type")
    String cardType;

    @SerializedName("state")
    String state;
}
