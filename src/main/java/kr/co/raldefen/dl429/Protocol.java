/*
 * Decodes the serial packet stream of a two-display meter into per-display readings ready for the
 * screen. putData runs a byte-by-byte state machine. A 0x84 or 0x85 header picks the top or bottom
 * display, and the next ten bytes are held in private temp fields. A closing checksum byte then
 * decides whether those fields are copied into the public arrays and flags. The static tables
 * built by initInfoTable map each mode and range to a name, a unit and a count of decimal places,
 * which turn the raw count into a float and a display string.
 */
package kr.co.raldefen.dl429;

import android.content.Context;

public class Protocol {
	/**
	 * Index of the next expected packet byte: 0 means waiting for a header, 11 means the checksum
	 * byte is next.
	 */
	private int step;	// variable for FSM
	/**
	 * Signed running sum of the packet bytes from the header through byte 10; only its low seven
	 * bits are compared with the checksum byte.
	 */
	private int checkSum;
	
	public int model;
	public String[] valueStrings;
	public String[] modeStrings;
	public String[] unitStrings;
	/**
	 * These two-element arrays are indexed by display position, 0 for top and 1 for bottom, as
	 * chosen by currentPos.
	 */
	public float []measuredValues;
	/**
	 * Set to 1 for a positive overload, -1 for a negative overload and 0 when there is no
	 * overload.
	 */
	public int[]measuredOLValues;
	public int[]modes;
	public int[]ranges;
	/**
	 * Count of accepted packets per display; the code only ever increments it.
	 */
	public long []nMeasuredValues;
	
	public boolean[] bAutoRange;
	public boolean bHold;
	public boolean bLowBatt;
	public boolean bMax;
	public boolean bMin;
	public boolean bOL;
	public boolean bAPO;
	public boolean bInrush;
	public boolean bSync;
	public boolean bT1;
	public boolean bT1minusT2;
	public boolean bT2;
	public boolean bCheckedConnect;
	public boolean bCheckedConnectStart;
	
	/**
	 * The temp fields hold the packet being parsed, so a packet that fails the checksum or table
	 * check changes none of the public state.
	 */
	private int modelTemp;
	private boolean bSelectEnableTemp;
	private boolean bHZEnableTemp;
	private boolean bHoldEnableTemp;
	private boolean bRelEnableTemp;
	private boolean bRangeEnableTemp;
	private boolean bMMXEnableTemp;
	private boolean bZeroEnableTemp;
	private boolean bHoldTemp;
	private boolean bLowBattTemp;
	private boolean bMaxTemp;
	private boolean bMinTemp;
	private boolean bAutoRangeTemp;
	private boolean bMinusTemp;
	private boolean bOLTemp;
	private boolean bAPOTemp;
	private boolean bInrushTemp;
	private boolean bSyncTemp;
	private boolean bT1Temp;
	private boolean bT1minusT2Temp;
	private boolean bT2Temp;
	
	private boolean[] bSelectEnable;
	private boolean[] bZeroEnable;
	private boolean[] bHZEnable;
	private boolean[] bHoldEnable;
	private boolean[] bRelEnable;
	private boolean[] bRangeEnable;
	private boolean[] bMMXEnable;
	
	private int modeTemp;
	private int rangeTemp;
	private int valueTemp;
	/**
	 * Display position of the packet being parsed, taken from its header byte and used as the
	 * index into every per-display array.
	 */
	private int currentPos;
	
	final static byte K_TOP_POS = 0;
	final static byte K_BOTTOM_POS = 1;
	
	/**
	 * Rebuilt by every constructor call and shared by all instances; each table is indexed first
	 * by mode number.
	 */
	public static Object[] modeInfoTable;
	public static Object[] rangeUnitInfoTable;
	public static Object[] rangeNumberInfoTable;
	
	final static String MINUS_O_L_STRING = " -O.L. ";
	final static String O_L_STRING = " O.L.  ";
	
	// Commands for selection DMM
	final static byte MODE_DL429 = 2;
	
	final static byte MODE_ID = 0;
	final static byte MODE_NAME = 1;
	final static byte MODE_POS_UP = 3;
	final static byte MODE_SELECT = 4;
	final static byte MODE_HZ = 5;
	final static byte MODE_HOLD = 6;
	final static byte MODE_REL = 7;
	final static byte MODE_RANGE = 8;
	final static byte MODE_MMX = 9;
	final static byte MODE_ZERO = 16;
	final static byte MODE_INRUSH = 17;
	
	final static byte K_MODE_ACV = 0;
	final static byte K_MODE_DCV = 1;
	final static byte K_MODE_ACA = 2;
	final static byte K_MODE_DCA = 3;
	final static byte K_MODE_HZ = 4;
	final static byte K_MODE_DUTY = 5;
	final static byte K_MODE_OHM = 6;
	final static byte K_MODE_BUZZ = 7;
	final static byte K_MODE_CAP = 8;
	final static byte K_MODE_DIODE = 9;
	final static byte K_MODE_TEMPC = 10;
	final static byte K_MODE_TEMPF = 11;
	final static byte K_MODE_ADP = 12;
	final static byte K_MODE_EXACA = 13;
	final static byte K_MODE_EXDCA = 14;
	final static byte K_MODE_AUTO = 15;
	final static byte K_MODE_INRUSH = 16;
	
	final static String S_MODE_ACV = "ACV";
	final static String S_MODE_DCV = "DCV";
	final static String S_MODE_ACA = "AMP";
	final static String S_MODE_DCA = "AMP";
	final static String S_MODE_HZ = "HZ";
	final static String S_MODE_DUTY = "DUTY";
	final static String S_MODE_OHM = "OHM";
	final static String S_MODE_BUZZ = "BUZZ";
	final static String S_MODE_CAP = "CAP";
	static String S_MODE_DIODE;
	final static String S_MODE_TEMPC = "TEMPC";
	final static String S_MODE_TEMPF = "TEMPF";
	final static String S_MODE_ADP = "ADP";
	final static String S_MODE_EXACA = "AMP";
	final static String S_MODE_EXDCA = "AMP";
	final static String S_MODE_AUTO = "AUTO";
	final static String S_MODE_INRUSH = "INRUSH";
	
	public Protocol(Context context) {
		bCheckedConnect = false;
		bCheckedConnectStart =false;
		step = 0;
		
		// Must run before initInfoTable, because the diode row stores whatever string reference
		// this static field holds at that moment; on the first construction, the reverse order
		// would put null in that row.
		S_MODE_DIODE = context.getString(R.string.DIODE);
		
		measuredValues = new float[2];
		measuredOLValues = new int[2];
		modes = new int[2];
		ranges = new int[2];
		nMeasuredValues = new long[2];
		valueStrings = new String[2];
		modeStrings = new String[2];
		unitStrings = new String[2];
		bAutoRange = new boolean[2];
		bSelectEnable = new boolean[2];
		bZeroEnable = new boolean[2];
		bHZEnable = new boolean[2];
		bHoldEnable = new boolean[2];
		bRelEnable = new boolean[2];
		bRangeEnable = new boolean[2];
		bMMXEnable = new boolean[2];
		
		measuredValues[0] = measuredValues[1] = 0;
		nMeasuredValues[0] = nMeasuredValues[1] = 0;
		modeStrings[0] = modeStrings[1] = context.getString(R.string.Mode);
		unitStrings[0] = unitStrings[1] = "";
		valueStrings[0] = valueStrings[1] = String.format("% 05.3f", 0.0);
		
		initInfoTable();
	}
	
	/**
	 * Consumes len bytes that may hold any part of a packet. Because step, checkSum and the temp
	 * fields persist between calls, a packet split across two calls still decodes. Every call
	 * marks the connection check as started and clears bCheckedConnect.
	 */
	public void putData(byte data[],int len) {
		bCheckedConnectStart = true;
		bCheckedConnect = false;
		int i;

		for (i = 0; i < len; i++) {
			// A header byte restarts parsing wherever the machine is, so a lost byte costs only
			// its own packet; a payload byte equal to 0x84 or 0x85 is also taken as a new header.
			if (data[i] == (byte) 0x85 || data[i] == (byte) 0x84)
				step = 0;
			
			// Bytes seen between packets also land here, but the next header overwrites them, so
			// each sum starts with a header byte.
			if (step == 0)
				checkSum = data[i];
			else
				checkSum += data[i];
			
			switch (step) {
			case 0:
				// Any byte other than a header is skipped while step stays 0.
				if (data[i] == (byte) 0x84) {
					currentPos = K_TOP_POS;
					step = 1;
				} else if (data[i] == (byte) 0x85) {
					currentPos = K_BOTTOM_POS;
					step = 1;
				}
				break;
			case 1:
				modeTemp = data[i] & 0x7f;
				step = 2;
				break;
			case 2:
				rangeTemp = data[i] & 0x7f;
				step = 3;
				break;
			case 3:
				// byte not used
				step = 4;
				break;
			case 4:
				modelTemp = data[i] & 0x7f;
				step = 5;
				break;
			case 5:
				bSelectEnableTemp = (data[i] & 0x01) > 0;
				bHZEnableTemp = (data[i] & 0x02) > 0;
				bHoldEnableTemp = (data[i] & 0x04) > 0;
				bRelEnableTemp = (data[i] & 0x08) > 0;
				bRangeEnableTemp = (data[i] & 0x10) > 0;
				bMMXEnableTemp = (data[i] & 0x20) > 0;
				bZeroEnableTemp = (data[i] & 0x40) > 0;
				step = 6;
				break;
			case 6:
				bHoldTemp = (data[i] & 0x01) > 0;
				bMaxTemp = (data[i] & 0x02) > 0;
				bMinTemp = (data[i] & 0x04) > 0;
				bAutoRangeTemp = (data[i] & 0x08) > 0;
				bMinusTemp = (data[i] & 0x10) > 0;
				bOLTemp = (data[i] & 0x20) > 0;
				bAPOTemp = (data[i] & 0x40) > 0;
				step = 7;
				break;
			case 7:
				valueTemp = (data[i] & 0x7f);
				step = 8;
				break;
			case 8:
				// Byte 8 supplies the high bits above bit 6: for bytes 0x10 then 0x02, valueTemp
				// is 16 + (2 << 7) = 272.
				valueTemp += (data[i] << 7);
				step = 9;
				break;
			case 9:
				bSyncTemp = (data[i] & 0x01) > 0;
				step = 10;
				break;
			case 10:
				// The meaning of byte 10 depends on the display: top packets carry the inrush
				// flag, bottom packets carry the three timer flags.
				if (currentPos == K_TOP_POS) {
					bInrushTemp = (data[i] & 0x01) > 0;
				} 
				if (currentPos == K_BOTTOM_POS) {
					bT1Temp = (data[i] & 0x01) > 0;
					bT1minusT2Temp = (data[i] & 0x02) > 0;
					bT2Temp = (data[i] & 0x04) > 0;
				}
				step = 11;
				break;
			case 11:
				// checksum byte: the packet is applied only when it matches
				// and its mode and range are known to the info tables
				step = 0;
				// The loop top already added the checksum byte to the sum, so it is taken back
				// out, leaving the sum of the header through byte 10.
				checkSum -= data[i];
				
				// Both tests must pass. A packet with a valid checksum but mode 20 is dropped
				// because the tables have 17 rows, which keeps the table lookups below in bounds.
				if ((byte) (checkSum & 0x7f) == data[i] && isKnownModeRange(modeTemp, rangeTemp)) {
						modes[currentPos] = modeTemp;
						ranges[currentPos] = rangeTemp;
						model = modelTemp;
						bSelectEnable[currentPos] = bSelectEnableTemp;
						bZeroEnable[currentPos] = bZeroEnableTemp;
						bHZEnable[currentPos] = bHZEnableTemp;
						bHoldEnable[currentPos] = bHoldEnableTemp;
						bRelEnable[currentPos] = bRelEnableTemp;
						bRangeEnable[currentPos] = bRangeEnableTemp;
						bMMXEnable[currentPos] = bMMXEnableTemp;
						
						// Hold, max, min and the timer flags come only from bottom packets, and
						// inrush only from top packets; the remaining flags are overwritten by
						// whichever display reported last.
						if (currentPos == K_BOTTOM_POS) {
							bHold = bHoldTemp;
							bMax = bMaxTemp;
							bMin = bMinTemp;
							bT1 = bT1Temp;
							bT1minusT2 = bT1minusT2Temp;
							bT2 = bT2Temp;
						} else if (currentPos == K_TOP_POS) {
							bInrush = bInrushTemp;
						}
						bAutoRange[currentPos] = bAutoRangeTemp;
						bLowBatt = bLowBattTemp;
						bOL = bOLTemp;
						bAPO = bAPOTemp;
						bSync = bSyncTemp;
	
						nMeasuredValues[currentPos]++;
	
						long valueTmp = valueTemp;
	
						if (bMinusTemp == true) {
							valueTmp *= -1;
						}
	
						// The table entry is the number of decimal places. For DCV (mode 1) range
						// 1 it is 3, so a count of 1234 becomes 1.234 and the unit is "V". With 0
						// places, "% 05d" renders 42 as " 0042".
						if ((Integer) ((Object[]) rangeNumberInfoTable[modes[currentPos]])[ranges[currentPos]] == 0) {
							measuredValues[currentPos] = (float) valueTmp;
							valueStrings[currentPos] = String.format("% 05d", valueTmp);
						} else if ((Integer) ((Object[]) rangeNumberInfoTable[modes[currentPos]])[ranges[currentPos]] == 1) {
							measuredValues[currentPos] = (float) valueTmp / 10.0f;
							valueStrings[currentPos] = String.format("% 06.1f", measuredValues[currentPos]);
						} else if ((Integer) ((Object[]) rangeNumberInfoTable[modes[currentPos]])[ranges[currentPos]] == 2) {
							measuredValues[currentPos] = (float) valueTmp / 100.0f;
							valueStrings[currentPos] = String.format("% 06.2f", measuredValues[currentPos]);
						} else if ((Integer) ((Object[]) rangeNumberInfoTable[modes[currentPos]])[ranges[currentPos]] == 3) {
							measuredValues[currentPos] = (float) valueTmp / 1000.0f;
							valueStrings[currentPos] = String.format("% 05.3f", measuredValues[currentPos]);
						}
	
						// Overload replaces only the text; measuredValues keeps the decoded
						// number.
						if (bOL) {
							if (bMinusTemp == true) {
								valueStrings[currentPos] = MINUS_O_L_STRING;
							}
							else {
								valueStrings[currentPos] = O_L_STRING;
							}
						}
						measuredOLValues[currentPos] = bOL ? (bMinusTemp == false ? 1 : -1) : 0;
	
						// Column 1 of a modeInfoTable row is the mode name, the only column read
						// here.
						modeStrings[currentPos] = (String) ((Object[]) modeInfoTable[modes[currentPos]])[1];
						unitStrings[currentPos] = (String) ((Object[]) rangeUnitInfoTable[modes[currentPos]])[ranges[currentPos]];
				}
			case 12:
			default:
				break;
			}
		}
	}

	/**
	 * Checks that mode selects a row in all three tables and that range selects an entry in both
	 * per-mode arrays; for example, DIODE (mode 9) accepts only range 0.
	 */
	private static boolean isKnownModeRange(int mode, int range) {
		if (mode < 0 || mode >= modeInfoTable.length || mode >= rangeUnitInfoTable.length
				|| mode >= rangeNumberInfoTable.length) {
			return false;
		}
		return range >= 0 && range < ((Object[]) rangeUnitInfoTable[mode]).length
				&& range < ((Object[]) rangeNumberInfoTable[mode]).length;
	}

	void initInfoTable() {
		// Each row holds the mode number and name, followed by ten flags that putData does not
		// read.
		modeInfoTable = new Object[] {
				new Object[] { (byte) 0x00, S_MODE_ACV, true, false, true, false, true, true, true, true, false, false,},
				new Object[] { (byte) 0x01, S_MODE_DCV, true, false, true, false, true, true, true, true, false, false, },
				new Object[] { (byte) 0x02, S_MODE_ACA, true, false, true, false, true, true, true, true, false, false, },
				new Object[] { (byte) 0x03, S_MODE_DCA, true, false, true, false, true, true, true, true, false, false, },
				new Object[] { (byte) 0x04, S_MODE_HZ, true, false, true, false, true, false, false, false, false, false, },
				new Object[] { (byte) 0x05, S_MODE_DUTY, true, false, true, false, true, false, false, false, false, false, },
				new Object[] { (byte) 0x06, S_MODE_OHM, true, false, true, false, true, true, true, true, false, false, },
				new Object[] { (byte) 0x07, S_MODE_BUZZ, true, false, true, false, true, false, false, true, false, false, },
				new Object[] { (byte) 0x08, S_MODE_CAP, true, false, true, false, true, false, false, false, false, false, },
				new Object[] { (byte) 0x09, S_MODE_DIODE, true, false, true, false, true, false, false, true, false, false, },
				new Object[] { (byte) 0x0a, S_MODE_TEMPC, true, false, true, false, true, true, false, true, false, false, },
				new Object[] { (byte) 0x0b, S_MODE_TEMPF, true, false, true, false, true, true, false, true, false, false, },
				new Object[] { (byte) 0x0c, S_MODE_ADP, true, true, true, false, true, true, true, true, false, false, },
				new Object[] { (byte) 0x0d, S_MODE_EXACA, true, true, true, false, true, true, true, true, false, false, },
				new Object[] { (byte) 0x0e, S_MODE_EXDCA, true, true, true, false, true, true, true, true, true, false, },
				new Object[] { (byte) 0x0f, S_MODE_AUTO, false, false, false, false, false, false, false, false, false, false, },
				new Object[] { (byte) 0x10, S_MODE_INRUSH, true, true, false, false, false, false, false, false, false, false, }, };

		// Rows share arrays: ACV and DCV use mvDcv, and both current modes plus modes 13 to 16 use
		// mvuaDca.
		Object[] mvDcv = new Object[] {"mV", "V", "V", "V", "V"};
		Object[] mvuaDca = new Object[] {"uA", "uA", "mA", "mA", "A", "A", "A", "A"};
		rangeUnitInfoTable = new Object[] {
				mvDcv,
				mvDcv,
				mvuaDca,
				mvuaDca,
				new Object[] {"Hz", "Hz", "Khz", "Khz", "Khz", "Mhz", "Mhz"},
				new Object[] {"%", "%"},
				new Object[] {"\u2126", "K\u2126", "K\u2126", "K\u2126", "M\u2126", "M\u2126", "M\u2126", "G\u2126", "G\u2126", "G\u2126"},
				new Object[] {"\u2126", "\u2126"},
				new Object[] {"nF", "nF", "uF", "uF", "uF", "uF"},
				new Object[] {"V"},
				new Object[] {"\u2103", "\u2103"},
				new Object[] {"\u2109", "\u2109"},
				new Object[] {"ADP", "ADP", "ADP", "ADP"},
				mvuaDca, mvuaDca, mvuaDca, mvuaDca, };
		
		// Decimal places per range, each array the same length as its unit array in
		// rangeUnitInfoTable, so a range that passes isKnownModeRange indexes both; for example,
		// ohm has ten entries for ten units.
		Object[] cv = new Object[] {1, 3, 2, 1, 0};
		Object[] ca = new Object[] {1, 0, 2, 1, 3, 2, 1, 0};
		Object[] hz = new Object[] {2, 1, 3, 2, 1, 3, 2};
		Object[] duty = new Object[] {1, 0};
		Object[] ohm = new Object[] {1, 3, 2, 1, 3, 2, 2, 3, 2, 1};
		Object[] buzz = new Object[] {1, 0};
		Object[] cap = new Object[] {2, 1, 3, 2, 1, 0};
		Object[] diode = new Object[] {3};
		Object[] tempC = new Object[] {1, 0};
		Object[] tempF = new Object[] {1, 0};
		Object[] adp = new Object[] {3, 2, 1, 0};
		
		rangeNumberInfoTable = new Object[] {
				cv,
				cv,
				ca,
				ca,
				hz,
				duty,
				ohm,
				buzz,
				cap,
				diode,
				tempC,
				tempF,
				adp,
				ca,
				ca,
				ca,
				ca,
				};
	}

}
