/*
 * Runs a message through three states on one shared AnimatedSprite: an opening animation (3), a
 * phase where the text scrolls (4), and a closing animation (5). After the closing animation it
 * sets finished. initMessageUi must be called before update, because update uses messageUi with no
 * null check. releaseMessageUi frees it for every panel at once.
 */
package unnamed;

public class MessagePanel {
    private String name;
    public int state = 3;
    public static AnimatedSprite messageUi = null;
    private boolean finished = false;
    private int duration = 0;
    public ScrollingText transition = new ScrollingText();

    public MessagePanel(String name, int duration) {
        this.name = name;
        this.duration = duration;
        this.state = 3;
        this.finished = false;
    }

    public static void initMessageUi() {
        if (messageUi == null) {
            messageUi = new AnimatedSprite("/message_ui", false);
        }
    }

    /**
     * Each call advances the state machine by at most one state, so it has to be called every
     * frame until isFinished turns true.
     */
    public void update() {
        if (!this.finished) {
            if (this.state == 3) {
                messageUi.play(this.state, 1);
                if (messageUi.isStopped()) {
                    // The text only starts once the opening animation has stopped. State 4 then
                    // waits for the ScrollingText to report it is finished.
                    this.transition.setText(this.name, GameConfig.smallFont, 200, 30, 5);
                    this.state = 4;
                }
            } else if (this.state == 4) {
                messageUi.play(this.state, -1);
                if (this.transition.isFinished()) {
                    this.state = 5;
                }
            } else if (this.state == 5) {
                messageUi.play(this.state, 1);
                if (messageUi.isStopped()) {
                    // The state goes back to 3, but finished stays true, so later calls do
                    // nothing.
                    this.state = 3;
                    this.finished = true;
                }
            }

        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * The duration is only stored and returned. update never reads it.
     */
    public int getDuration() {
        return this.duration;
    }

    public static void releaseMessageUi() {
        if (messageUi != null) {
            messageUi.release();
            messageUi = null;
        }
    }
}
