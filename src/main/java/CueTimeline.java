/**
 * Runs a timed script of byte codes for a tank. `setScript` supplies parallel arrays of tick times
 * and codes, and `activate` rewinds the script and sets fixed speed values. Each `steer` call then
 * performs every event whose time has been reached since activation: actions on the tank, or
 * subtitle messages.
 */
public final class CueTimeline extends Tank {

	private int eventCount;
	private int[] eventTimes;
	private byte[] eventCodes;
	private int eventIndex;
	private int scriptStart;

	/**
	 * The arrays are parallel; only `times` sets the count, so `codes` must be at least as long.
	 */
	public final void setScript (int[] times, byte[] codes) {
		this.eventTimes = times;
		this.eventCodes = codes;
		this.eventCount = times.length;
	}

	public final void activate () {
		this.eventIndex = 0;
		this.scriptStart = GameLoop.elapsedTicks;

		super.activate ();

		this.maxSpeed = 12;
		this.slowSpeed = 10;
		this.fastSpeed = 20;
		this.topSpeed = 20;
		this.range = 0;
	}
	public final void steer () {
		final int elapsed = GameLoop.elapsedTicks - this.scriptStart;

		// Every due event runs in one call, and the loop stops at the first future event, so times
		// must be ascending for later events to play.
		while (this.eventIndex < this.eventCount && this.eventTimes[eventIndex] <= elapsed) {
			final int code = this.eventCodes[eventIndex];

			// Codes outside 0–11 are skipped but still consumed.
			switch (code) {
			case 0: die (); break;
			case 1: turnLeft (); break;
			case 2: turnRight (); break;
			case 3: startCharge (); break;
			case 4: startStun (); break;
			case 5: shoot (); break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				// Codes 6–11 map to labels 21–26; for example, code 8 gives label 23.
				playSubtitle (21 + (code - 6));
				break;
			}

			eventIndex++;
		}
	}

	private void playSubtitle (int index) {
		String text = MainGameScreen.menuLabels[index];

		BattleScreen.current.showMessage (text, 4000);
	}
}
