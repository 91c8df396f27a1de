/*
 * Routes an integer flag to one private handler per listed value, passing arg1 through unchanged;
 * flags 1 and 2 share a handler, and any other flag matches no case and does nothing.
 */
package cn.bribetec.mby.common.events;

public class EventDispatcher {
	
	private void handleFlagFour(int arg1) {
		switch (arg1) {
		}
	}

	private void handleFlagEight(int arg1) {
	}

	private void handleFlagOne(int arg1) {
	}

	private void handleFlagSixteen(int arg1) {
	}

	private void handleFlagThousandTwentyFour(int arg1) {
	}

	public void dispatch(int flag,int arg1) {
		switch (flag) {
		case 1:
		case 2:
			handleFlagOne(arg1);
			break;
		case 4:
			handleFlagFour(arg1);
			break;
		case 8:
			handleFlagEight(arg1);
			break;
		case 16:
			handleFlagSixteen(arg1);
			break;
		case 1024:
			handleFlagThousandTwentyFour(arg1);
			break;
		}
	}
}
