package eldeno.noorex.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class BankCardListDto extends CommandDto {
    @SerializedName("LIST")
    private List<BankCard> list;

    /**
     * Malformed JSON yields an empty list. Valid JSON without a LIST key yields null, so callers
     * must handle both.
     */
    public static List<BankCard> getCardList(String json)
    {
        BankCardListDto bankCardListDto;

        try {
            Gson gson = new Gson();
            bankCardListDto = gson.fromJson(json, BankCardListDto.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();

            return Collections.emptyList();
        }

        return bankCardListDto.getList();
    }
}
