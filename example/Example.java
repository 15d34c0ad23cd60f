/*
 * Calls each device subsystem once: prints every reply as command code, tag and trimmed text, then
 * opens and uses each subsystem and closes them in reverse order.
 */
import com.quavelia.mtdriver.MTnativeInterface;

public class Example {
    public static void main(String[] args) throws InterruptedException {
        MTnativeInterface mt = MTnativeInterface.getInstance();
        mt.setOnReceiveListener((inbuffer, c, t) ->
                System.out.printf("0x%02x tag %d: %s%n", c, t, new String(inbuffer).trim()));
        System.out.println(mt.stringFromJNI());

        mt.KEYledPower(1);
        mt.RFIDopen(MTnativeInterface.CARD_K4);
        mt.RFIDwrite(1, "KeyA", "hello card");
        mt.RFIDread(1, "KeyA");
        mt.VIBopen();
        mt.VIBset(MTnativeInterface.CMD_VIBA_P, "1 1");
        mt.VIBread(1, MTnativeInterface.CMD_VIBA_R);
        mt.IRTopen(1);
        mt.IRTread(1);
        mt.RPMopen();
        // The pause gives speed replies time to arrive before the RPM channel is closed.
        Thread.sleep(250);
        mt.RPMclose();

        mt.IRTclose();
        mt.VIBclose();
        mt.RFIDclose();
        mt.KEYledPower(0);
    }
}
