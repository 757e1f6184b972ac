/*
 * Counts frames for a text label: each tick adds one until the count reaches duration (20). From
 * then on finished stays true and further ticks change nothing.
 */
package unnamed;

public class CountdownText {
    private String text;// 显示文字
    private int elapsed;// 已经过去的帧数
    private boolean finished;// 倒计时是否结束
    private int duration = 20;

    public CountdownText(String text) {
        this.text = text;
        this.elapsed = 0;
        this.finished = false;
    }

    public String getText() {
        return text;
    }

    public boolean isFinished() {
        return finished;
    }

    public void tick() {
        if (!finished) {
            elapsed++;
            if (elapsed >= duration) {
                finished = true;
            }
        }
    }
}
