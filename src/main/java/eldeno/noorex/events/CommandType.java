/*
 * Enumerates four service command codes, each pairing a four-letter code with a Russian
 * description of a card or balance operation: top-up from a linked card, linking, deleting or
 * listing cards.
 */
package eldeno.noorex.events;

public enum CommandType {
    PAYM("PAYM", "Зачисление себе на баланс с привязанной карты"),
    CARN("CARN", "Привязка новой карты"),
    CARE("CARE", "Удаление привязанной карты"),
    CARL("CARL", "Запрос списка банковских карт ЦК");

    private String command;
    private String description;

    public String getDescription() {
        return description;
    }

    CommandType(String command, String description) {
        this.command = command;
        this.description = description;
    }

    public String getCommand() {
        return command;
    }

}
