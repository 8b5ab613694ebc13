/**
 * Stand-in for the phone's SMS service, which MicroEmulator lacks: it takes the message the More
 * Games component sends, prints it and answers after a short delay. A number is accepted if it is
 * an optional "+" and 3 to 15 digits, with an optional ":port"; anything else fails. The last
 * message sent is kept for tests.
 */
public final class SmsSender {
    public static String lastNumber;
    public static String lastText;

    public static boolean send(String number, String text) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {}
        String digits = number.indexOf(':') < 0 ? number : number.substring(0, number.indexOf(':'));
        if (digits.startsWith("+")) digits = digits.substring(1);
        boolean ok = digits.length() >= 3 && digits.length() <= 15;
        for (int i = 0; i < digits.length(); i++) {
            ok &= Character.isDigit(digits.charAt(i));
        }
        System.out.println("SMS stand-in: to " + number + (ok ? " sent: " : " failed: ") + text);
        if (ok) {
            lastNumber = number;
            lastText = text;
        }
        return ok;
    }
}
