/*
 * Drives the screen flow of a board game. Each show method builds a new MessageForm or CardCanvas,
 * or reuses the shared BoardCanvas, and makes it current on the Display taken in the constructor.
 * startGame creates the BoardCanvas in gameCanvas, either for a chosen character or from saved
 * data, and returnToTitle or a failed load drops it. High scores are kept as one record of six
 * ints in the "RichManScore2" record store. loadScores reads that record for display, and
 * recordScore inserts a new score and writes the record back.
 */
package com.dordetor.richmancn.ui40_sc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.BoardCanvas;
import unnamed.CardCanvas;
import unnamed.MainMenuCanvas;
import unnamed.MessageForm;

public class RichmanCnMIDlet extends MIDlet {

	public BoardCanvas gameCanvas;

	/**
	 * Indexed by the place number given to showBuyConfirm and showProvinceAlert, so the empty
	 * entries show as empty text for those places.
	 */
	private String[] provinceNames = {"辽宁省", "北京市", "", "天津市", "山东省", "河南省", "", "江苏省", "福建省",
	                                  "", "上海市", "广东省", "香港特别行政区", "贵州省",
	                                  "", "云南省", "西藏自治区", "内蒙古自治区", "", "四川省", "甘肃省", "陕西省", "", "重庆市", "湖北省", "", "河北省", "黑龙江省", "吉林省"};

	private String[] playerNames = {"孙小美", "阿土伯", "钱夫人"};

	/**
	 * Indexed by card number 0 to 7 in showCardInfo; each entry holds the name, effect and usage
	 * scope on separate lines.
	 */
	private String[] cardTexts
		= {"抢夺卡\n功能：抢夺对手的卡片\n使用范围：对手",
	      "均富卡\n功能：将所有的现金平分给玩家\n使用范围：对手",
	      "购地卡\n功能：强制收购别人的土地包括房子\n使用范围：走到别人的土地时",
	      "免罪卡\n功能：使用此张卡片，就可免除牢狱之灾\n使用范围：坐牢时",
	      "怪兽卡\n功能：将相同区块土地上的建筑物，完全的摧毁夷为平地\n使用范围：随机数决定",
	      "天使卡\n功能：将相同区块土地上的建筑物，往上加盖一层\n使用范围：随机数决定",
	      "睡眠卡\n功能：使对手停留在原地三会回不能动作，并丧失收租金的权利\n使用范围：任何时间",
	      "现金卡\n功能：掷骰子＊10倍方式，换取得到现金\n使用范围：任何时间"
	      };


	private Display display;

	/**
	 * Static, so other classes can read it without a reference to the MIDlet.
	 */
	public static boolean soundOn = true;

	/**
	 * isFromSystem is true when called from startApp and false from returnToTitle. If the image or
	 * the menu canvas throws, the MIDlet quits, since there is no other screen to fall back to.
	 */
	public void showTitle(boolean isFromSystem) {
		try {
			display.setCurrent(new MainMenuCanvas(this,
			                                      Image.createImage("/res/richmant01.png"),
			                                      isFromSystem));
		} catch (Exception e) {
			quit();
		}
	}

	public void showGameHelp() {
		display.setCurrent(new MessageForm(this, "游戏说明",
		                                   "大富翁是示例公司出品的最受大家欢迎的游戏之一,我们将她移植成手机游戏,同样丰富的角色,卡片和街道,具有很强的娱乐性.\n游戏规则:\n玩家必须在比赛的场地中,购买土地,加盖房子,并向其它对手收取过路费. 玩家也可以使用各式各样的神奇卡片,陷害对手,或是透过这些卡片的功能,赚取更多的金钱.\n游戏说明\n按下任意键，即开始游戏。\n四方向滚动键\n上:↑ 下:↓\n左:←\n右:→\n选项(左边):使用、说明或确定\n返回(右边):取消或离开\n\n客服Email:\nsupport@company.example\n客服电话:\n(010)12345678", false, 0));
	}

	public void showBoardHelp(boolean isQuit) {
		// Shows the same text as showGameHelp; only the last MessageForm argument differs, 20
		// instead of 0.
		display.setCurrent(new MessageForm(this, "游戏说明",
		                                   "大富翁是示例公司出品的最受大家欢迎的游戏之一,我们将她移植成手机游戏,同样丰富的角色,卡片和街道,具有很强的娱乐性.\n游戏规则:\n玩家必须在比赛的场地中,购买土地,加盖房子,并向其它对手收取过路费. 玩家也可以使用各式各样的神奇卡片,陷害对手,或是透过这些卡片的功能,赚取更多的金钱.\n游戏说明\n按下任意键，即开始游戏。\n四方向滚动键\n上:↑ 下:↓\n左:←\n右:→\n选项(左边):使用、说明或确定\n返回(右边):取消或离开\n\n客服Email:\nsupport@company.example\n客服电话:\n(010)12345678", false, 20));
	}

	/**
	 * Values 0 to 2 start a new game with that character, and any larger value loads the saved
	 * game. The canvas is built first in both cases because loadGame is a method of the canvas.
	 */
	public void startGame(int which) {
		int loadResult = 0;
		gameCanvas = new BoardCanvas(this);
		if (which < 3) {
			gameCanvas.setCharacters(which);
			display.setCurrent(gameCanvas);
		} else {
			loadResult = gameCanvas.loadGame();
			// 2: saved game loaded, 0: no saved data, 1: saved game already finished
			if (loadResult == 2) {
				display.setCurrent(gameCanvas);
			}
			if (loadResult == 0) {
				// On a failed load the canvas frees its resources and the field is cleared, so no
				// half-loaded board stays reachable.
				gameCanvas.releaseResources();
				gameCanvas = null;
				display.setCurrent(new MessageForm(this, "无任何资料", "里面无任何资料可恢复。", false, 6));
			}
			if (loadResult == 1) {
				gameCanvas.releaseResources();
				gameCanvas = null;
				display.setCurrent(new MessageForm(this, "游戏结束", "您上次游戏已结束,请选择开始新游戏。", false, 6));
			}
		}
	}

	public void resumeGame() {
		display.setCurrent(gameCanvas);
	}

	public void showGame() {
		display.setCurrent(gameCanvas);
		// Brings the board back into view and asks it to schedule the next turn with the arguments
		// 1000 and 0.
		gameCanvas.scheduleTurn(1000, 0);
	}

	public void restartGame() {
		// Applies upgradeProperty on the current canvas before it is shown again.
		gameCanvas.upgradeProperty();
		showGame();
	}

	public void showMessage(String text, boolean autoDismiss) {
		display.setCurrent(new MessageForm(this, "机会", text, autoDismiss, 2));
	}

	public void showBuyConfirm(int place, int cost, int player, int level) {
		String text = "";
		// Level 0 offers to buy the land itself and level 3 offers a hotel; every other level
		// offers a house. Only player 0 gets a prompt that is not auto-dismissed.
		if (level == 0) {
			text = "您想要购买 " + provinceNames[place] + " 吗 ?" + "\n费用:￥" + cost;
		} else if (level == 3) {
			text = "您想要盖旅馆吗 ?\n费用:￥" + cost;
		} else {
			text = "您想要盖房子吗 ?\n费用:￥" + cost;
		}
		display.setCurrent(new MessageForm(this, "买地", text, player != 0, 3));
	}

	public void showProvinceAlert(String title, String text, int[] provinces, boolean autoDismiss) {
		// Names are appended comma-separated and closed with a period, for example provinces {1,
		// 3} append the two names with ", " between them. An empty array appends only ".".
		for (int i = 0; i < provinces.length; i++) {
			text += provinceNames[provinces[i]];
			if (i != provinces.length - 1) {
				text += ", ";
			}
		}
		text += ".";
		display.setCurrent(new MessageForm(this, title, text, autoDismiss, 2));
	}

	public void showReceivedCard(int cardId, Image bg, boolean autoDismiss) {
		display.setCurrent(new CardCanvas(this, 2, cardId, bg, autoDismiss));
	}

	public void showSelectList(int[] cards, Image bg) {
		display.setCurrent(new CardCanvas(this, 1, cards, bg));
	}

	public void showSelectListAt(int[] cards, int slot, Image bg) {
		display.setCurrent(new CardCanvas(this, 1, cards, slot, bg));
	}

	public void showGameUsingCard(int cardId) {
		display.setCurrent(gameCanvas);
		gameCanvas.useCard(cardId);
	}

	public void showCash(int money, boolean autoDismiss) {
		showCardInfoText("您得到现金 ￥ " + money + ".", autoDismiss);
	}

	public void showNoCard() {
		display.setCurrent(new MessageForm(this, "无任何卡片", "你没有卡片可以使用", false, 1));
	}

	public void showCardInfo(int which) {
		display.setCurrent(new MessageForm(this, "卡片介紹", cardTexts[which], false, 7));
	}

	public void showCardInfoText(String text, boolean autoDismiss) {
		display.setCurrent(new MessageForm(this, "卡片介紹", text, autoDismiss, 5));
	}

	public void showJail(boolean hasFreeCard) {
		if (hasFreeCard) {
			display.setCurrent(new MessageForm(this, "免罪", "已使用免罪卡,不必坐牢", true, 2));
		} else {
			display.setCurrent(new MessageForm(this, "坐牢", "您必须在此停留三天", true, 2));
		}
	}

	public void showPayRent(int price, int payer, int receiverCharacter) {
		String player = "";
		// Receiver values 0 and 1 pick the first two names, and any other value picks the third.
		if (receiverCharacter == 0) {
			player = playerNames[0];
		} else if (receiverCharacter == 1) {
			player = playerNames[1];
		} else {
			player = playerNames[2];
		}
		display.setCurrent(new MessageForm(this, "支付金钱", "付过路费给" + player + " ￥ " + price, payer != 0, 4));
	}

	public void showRankList(int rank) {
		display.setCurrent(new CardCanvas(this, 3, rank));
	}

	public void showScores() {
		String[][] names = loadScores();
		display.setCurrent(new CardCanvas(this, 0, names));
	}

	public void showScoresHighlight(int row) {
		String[][] names = loadScores();
		display.setCurrent(new CardCanvas(this, 0, names, row));
	}

	/**
	 * Record 1 holds three pairs of character index and score, in rank order. If the store is
	 * missing or any read fails, the catch overwrites all six cells with the built-in table of
	 * 105, 155 and 166.
	 */
	public String[][] loadScores() {
		String[][] names = new String[3][2];
		String[] realNames = {"孙小美", "阿土伯", "钱夫人"};
		try {
			RecordStore store = RecordStore.openRecordStore("RichManScore2", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
			// The store can be closed straight away because getRecord returns its own copy of the
			// bytes.
			store.closeRecordStore();
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < 3; i++) {
				names[i][0] = realNames[dis.readInt()];
				names[i][1] = "" + dis.readInt();
			}
		} catch (Exception e) {
			names[0][0] = "孙小美";
			names[0][1] = "105";
			names[1][0] = "阿土伯";
			names[1][1] = "155";
			names[2][0] = "钱夫人";
			names[2][1] = "166";
		}
		return names;
	}

	/**
	 * A lower score ranks higher. The new score goes before the first entry it is strictly below,
	 * later entries shift down and the old third entry is dropped. It returns the new rank 1 to 3,
	 * or 0 if the score does not place. Example: with 105, 155, 166 and a score of 120, rank 2 is
	 * taken, 155 moves to third, 166 is lost and 2 is returned.
	 */
	public int recordScore(int player, int score) {
		RecordStore record = null;
		int[][] newScores = new int[3][2];
		int where = 0;
		try {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 2; j++) {
					newScores[i][j] = -1;
				}
			}
			// Opened without create, so when no scores have been saved yet this throws and the
			// built-in table is used instead.
			record = RecordStore.openRecordStore("RichManScore2", false);
		} catch (Exception e) {
			newScores[0][0] = 0;
			newScores[0][1] = 105;
			newScores[1][0] = 1;
			newScores[1][1] = 155;
			newScores[2][0] = 2;
			newScores[2][1] = 166;
		}
		try {
			if (record != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(record.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < 3; i++) {
					newScores[i][0] = dis.readInt();
					newScores[i][1] = dis.readInt();
				}
				record.closeRecordStore();
			}
		} catch (Exception e) {}
		// Because the comparison is strict, a score equal to an existing entry ranks below it.
		if (score < newScores[0][1]) {
			newScores[2][0] = newScores[1][0];
			newScores[2][1] = newScores[1][1];
			newScores[1][0] = newScores[0][0];
			newScores[1][1] = newScores[0][1];
			newScores[0][0] = player;
			newScores[0][1] = score;
			where = 1;
		} else if (score < newScores[1][1]) {
			newScores[2][0] = newScores[1][0];
			newScores[2][1] = newScores[1][1];
			newScores[1][0] = player;
			newScores[1][1] = score;
			where = 2;
		} else if (score < newScores[2][1]) {
			newScores[2][0] = player;
			newScores[2][1] = score;
			where = 3;
		}
		byte[] buffer = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 2; j++) {
					dos.writeInt(newScores[i][j]);
				}
			}
			buffer = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception e) {}
		try {
			// Opened with create this time. A store that does not hold exactly one record gets a
			// new record added, and otherwise record 1 is overwritten.
			record = RecordStore.openRecordStore("RichManScore2", true);
			if (record.getNumRecords() != 1) {
				record.addRecord(buffer, 0, buffer.length);
			} else {
				record.setRecord(1, buffer, 0, buffer.length);
			}
			record.closeRecordStore();
		} catch (Exception e) {}
		return where;
	}

	public RichmanCnMIDlet() {
		display = Display.getDisplay(this);
	}

	public void startApp() {
		// Requests garbage collection before the title image is loaded.
		System.gc();
		showTitle(true);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean complete) {
	}

	/**
	 * gameCanvas is null afterwards, so resumeGame, showGame and restartGame need startGame to
	 * create a new canvas first.
	 */
	public void returnToTitle() {
		gameCanvas = null;
		showTitle(false);
	}

	public void quit() {
		// destroyApp does nothing here. notifyDestroyed is what tells the platform that the MIDlet
		// has ended.
		destroyApp(true);
		notifyDestroyed();
	}
}
