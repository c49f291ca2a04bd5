package ru.drarelor.standin;

/** Makes the card-reader stand-in answer payments as paid with a card, or declined again. */
public final class CardReaderAnswers {
    private CardReaderAnswers() {
    }

    /** Valid payment requests are answered as paid with this card; null declines them all again. */
    public static void payWithCard(String cardNumber) {
        CardReaderStandIn.paidWithCard = cardNumber;
    }
}
