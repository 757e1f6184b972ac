/*
 * Keeps one shared view rectangle whose origin update() moves according to an integer mode.
 * follow() stores a target and selects mode 5, which re-centres on that target on every update.
 * Modes 3 and 4 bring the origin to targetX/targetY, stepwise or at once, and then count timer
 * down. Mode 1 only counts down. Modes 1, 3 and 4 end by clearing active and returning to mode 0.
 * setBounds() supplies the view size that the centring divides.
 */
package unnamed;

public class Camera {

	private static Camera instance = null;
	private int x;
	private int y;
	private int viewWidth;
	private int viewHeight;
	private int speedX;
	private int speedY;
	private int targetX;
	private int targetY;
	private int timer;
	private int mode;
	private boolean active;
	private Position target = null;

	private Camera() {
		instance = this;
	}

	/**
	 * The constructor stores itself in instance, so only the first call creates an object and
	 * later calls return that one.
	 */
	public static Camera getInstance() {
		if (instance == null) {
			return new Camera();
		}
		return instance;
	}

	public void setBounds(int x, int y, int viewWidth, int viewHeight) {
		setX(x);
		setY(y);
		setViewWidth(viewWidth);
		setViewHeight(viewHeight);
	}

	public void follow(Position object, boolean isAutoToLook) {
		if (object == null)
			throw new NullPointerException("Frame is null");
		setTarget(object);
		// Places the view at once, so it is already correct before the first update().
		clampToBounds();
		setActive(isAutoToLook);
		setMode(5);
	}

	// Centres the view on the target while keeping it inside the map.
	private void clampToBounds() {
		if (target == null)
			return;
		// Example with viewWidth 240 and screenWidth 480: a target x of 100 gives 0, 300 gives
		// 180, and 400 gives 240.
		if (target.getX() <= viewWidth / 2) {
			setX(0);
		} else if (target.getX() >= CampaignScreen.screenWidth - viewWidth / 2) {
			setX(CampaignScreen.screenWidth - viewWidth);
		} else {
			setX(target.getX() - viewWidth / 2);
		}
		if (target.getY() <= viewHeight / 2) {
			setY(0);
		} else if (target.getY() >= CampaignScreen.screenHeight - viewHeight / 2) {
			setY(CampaignScreen.screenHeight - viewHeight);
		} else {
			setY(target.getY() - viewHeight / 2);
		}
	}

	public void update() {
		switch (mode) {
		case 0:
			break;
		case 1:
			// Counts down by one per update, and the update after timer reaches 0 ends the mode.
			if (timer > 0) {
				timer--;
				break;
			}
			if (timer != 0)
				break;
			active = false;
			mode = 0;
			break;
		case 3:
			x += speedX;
			y += speedY;
			// The overshoot test follows the sign of the speed, so a step that passes the target
			// in either direction lands exactly on it.
			if (speedX >= 0) {
				if (x > targetX) {
					x = targetX;
				}
			} else if (x < targetX) {
				x = targetX;
			}
			if (speedY >= 0) {
				if (y > targetY) {
					y = targetY;
				}
			} else if (y < targetY) {
				y = targetY;
			}
			// Once both axes have arrived, timer counts the extra updates to hold before the mode
			// ends.
			if (x == targetX && y == targetY) {
				if (timer <= 0) {
					active = false;
					mode = 0;
				} else {
					timer--;
				}
			}
			break;
		case 4:
			setX(targetX);
			setY(targetY);
			if (timer <= 0) {
				active = false;
				mode = 0;
			} else {
				timer--;
			}
			break;
		case 5:
			clampToBounds();
			break;
		case 2:
		default:
			break;
		}
	}

	public void setMode(int i) {
		mode = i;
	}

	public int getX() {
		return x;
	}

	public void setX(int i) {
		x = i;
	}

	public int getY() {
		return y;
	}

	public void setY(int i) {
		y = i;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int i) {
		viewWidth = i;
	}

	public void setViewHeight(int i) {
		viewHeight = i;
	}

	public void setTarget(Position object) {
		target = object;
	}

	public void setActive(boolean flag) {
		active = flag;
	}
}
