package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The SMS pay offer started by GameCanvas.startDialog. It shows the offer text with a confirm and a
 * cancel command. Confirm sends the pay SMS built by SmsManager and records the outcome in the
 * RecordStore "SMS_DATA" that GameCanvas.loadVerification reads. result stays -1 while pending; 2
 * means every message was sent (paid), 0 declined, 1 sending failed. Either way the display goes
 * back to the game.
 */
public class Dialog implements CommandListener, Runnable {
    public volatile int result;

    private MIDlet midlet;
    private Display display;
    private Displayable back;
    private int index;
    private int type;
    private String text;
    // Passed as 1 and 0 by startDialog; their meaning is unknown and nothing reads them.
    private int arg1;
    private int arg2;

    private Form form;
    private Command confirm;
    private Command cancel;

    /**
     * index is the offer (1 to 5, the flag of its record triple), type the fee handed to
     * SmsManager.sendSms and text the offer shown. back is shown again when the dialog ends.
     */
    public Dialog(MIDlet midlet, Display display, Displayable back, int index, int type, String text, int arg1,
            int arg2) {
        this.midlet = midlet;
        this.display = display;
        this.back = back;
        this.index = index;
        this.type = type;
        this.text = text;
        this.arg1 = arg1;
        this.arg2 = arg2;
        result = -1;
    }

    public void open() {
        form = new Form("提示");
        form.append(text);
        form.append("\n资费" + type + "元，客服电话" + SmsConfig.supportPhone);
        confirm = new Command("确定", Command.OK, 1);
        cancel = new Command("取消", Command.CANCEL, 1);
        form.addCommand(confirm);
        form.addCommand(cancel);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        form.removeCommand(confirm);
        form.removeCommand(cancel);
        form.setCommandListener(null);
        if (c == confirm) {
            // Sending may block, so it runs off the event thread.
            new Thread(this).start();
        } else {
            finish(0);
        }
    }

    /** Sends segmentCount messages of note to destination and stops at the first failure. */
    public void run() {
        int sent = 0;
        int count = 0;
        MessageConnection conn = null;
        try {
            SmsManager.getInstance().sendSms(index, type, 0);
            count = SmsManager.segmentCount;
            String address = "sms://" + SmsManager.destination;
            conn = (MessageConnection) Connector.open(address);
            for (int i = 0; i < count; i++) {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setAddress(address);
                msg.setPayloadText(SmsManager.note);
                conn.send(msg);
                sent++;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        if (count > 0) {
            record(sent, count);
        }
        finish(count > 0 && sent == count ? 2 : 1);
    }

    /**
     * Stores (index, sent, count) in record 1 as ints, replacing the triple with the same flag or
     * appending one. Only a send in which every message went out gives sent == count.
     */
    private void record(int sent, int count) {
        try {
            RecordStore store = RecordStore.openRecordStore("SMS_DATA", true);
            int[] val = new int[0];
            if (store.getNumRecords() > 0) {
                byte[] d = store.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(d));
                val = new int[dis.available() / 12 * 3];
                for (int i = 0; i < val.length; i++) {
                    val[i] = dis.readInt();
                }
            }
            int at = val.length;
            for (int i = 0; i < val.length; i += 3) {
                if (val[i] == index) {
                    at = i;
                    break;
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < val.length || i <= at; i += 3) {
                if (i == at) {
                    dos.writeInt(index);
                    dos.writeInt(sent);
                    dos.writeInt(count);
                } else {
                    dos.writeInt(val[i]);
                    dos.writeInt(val[i + 1]);
                    dos.writeInt(val[i + 2]);
                }
            }
            byte[] data = bos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void finish(int r) {
        result = r;
        display.setCurrent(back);
    }
}
