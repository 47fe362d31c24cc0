package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas base that enters full-screen mode when built and reports a fixed 176 by 204 size. Key
 * codes are normalised to one set of negative codes before they reach the KEYPRESSED, KEYRELEASED
 * and KEYREPEATED hooks that subclasses override. getGameAction maps those codes and the digit
 * keys 2, 4, 5, 6 and 8 to game actions.
 */
public abstract class FullCn extends Canvas {

	private int translateMotoKeyToNokiaFull(int keyCode) {
		switch(keyCode) {
			// Both signs of a code map alike; for example, 2 or -2 becomes -3, which getGameAction
			// reads as LEFT, while unlisted codes pass through unchanged.
			case +1:
			case -1:
				return -1;
			case +2:
			case -2:
				return -3;
			case +5:
			case -5:
				return -4;
			case +6:
			case -6:
				return -2;
			case +20:
			case -20:
				return -5;
			case +21:
			case -21:
				return -6;
			case +22:
			case -22:
				return -7;
		}
		return keyCode;
	}

	@Override
	public void keyPressed(int keyCode) {
		KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYPRESSED(int keyCode) {}

	@Override
	public void keyReleased(int keyCode) {
		KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYRELEASED(int keyCode) {}

	@Override
	public void keyRepeated(int keyCode) {
		KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYREPEATED(int keyCode) {}

	@Override
	public int getGameAction(int keyCode) {
		switch(keyCode) {
			case -1:
			case '2':
				return Canvas.UP;
			case -2:
			case '8':
				return Canvas.DOWN;
			case -3:
			case '4':
				return Canvas.LEFT;
			case -4:
			case '6':
				return Canvas.RIGHT;
			case -5:
			case '5':
				return Canvas.FIRE;
		}
		return 0;
	}

	@Override
	public int getWidth() {
		return 176;
	}

	@Override
	public int getHeight() {
		return 204;
	}

	protected FullCn() {
		setFullScreenMode(true);
	}

}
