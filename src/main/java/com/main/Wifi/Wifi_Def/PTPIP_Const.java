/*
 * Collects packet sizes, field offsets and widths, protocol codes and mode values in one class
 * that has no methods and keeps no state beyond its fields. The values come in two kinds: char
 * constants holding 16-bit codes, and int constants, many of which hold the same numbers written
 * in decimal. Many members are aliases assigned from another member, so they always equal their
 * base. Every field is a static final compile-time constant except DefaultCodeEighteen, which any
 * code may reassign.
 */
package com.main.Wifi.Wifi_Def;

/**
 * Class list of constant values that are critical for the PTPIP protocol to run
 */
public class PTPIP_Const {

	
	/**
	 * The five payload length fields below add up to this same figure (4 + 4 + 4 + 8 + 4 = 24).
	 */
	public static final int PacketHeaderSize = 24;  // number of bytes for a header
	public static final int PacketTypeInit = 0;
	
	  /*************************************************
	    *
	    * Field Number Constants
	    *
	    *************************************************/
	  public static final int PacketPayloadLengthA = 4;
	  /**
	   * Each lettered length is a byte count; B and C equal A, and only D is eight bytes wide.
	   */
	  public static final int PacketPayloadLengthB = 4;
	  public static final int PacketPayloadLengthC = 4;
	  public static final int PacketPayloadLengthD = 8;
	  public static final int PacketPayloadLengthE = 4;

	  /**
	   * The two flags occupy separate bits, so OR-ing them gives 0x03, and AND-ing a value with
	   * either one tests that bit alone.
	   */
	  public static final int PacketFlagOne = 0x01;
	  public static final int PacketFlagTwo = 0x02;

      /**
       * Holds the same value as PacketSizeEightB. Because both are compile-time constants, the
       * compiler copies the number 8 into each class that reads either name.
       */
      public static final int PacketSizeEight = 8;

	  public static final int PacketSubtypeTwo = 2;
	  public static final int PacketSizeEightB = 8;
	  public static final int PacketSizeSixteen = 16;
	  public static final int PacketSizeTwelve = 12;
	  public static final int PacketVersionTwo = 2;
	  /**
	   * The offset and width pairs chain end to end: 14 + 4 = 18, 18 + 4 = 22 and 22 + 4 = 26. A
	   * four-byte field at 26 ends at byte 29, so a buffer read through the last pair needs at
	   * least 30 bytes.
	   */
	  public static final int FieldOffsetFourteen = 14;
	  public static final int FieldWidthFour = 4;
	  public static final int FieldOffsetEighteen = 18;
	  public static final int FieldWidthFourB = 4;
	  /**
	   * Repeats offset 18 under a second name, so it points at the same four bytes, 18 to 21, as
	   * FieldOffsetEighteen.
	   */
	  public static final int FieldOffsetEighteenB = 18;
	  public static final int FieldWidthFourC = 4;
	  public static final int FieldOffsetTwentyTwo = 22;
	  public static final int FieldWidthFourD = 4;
	  public static final int FieldOffsetTwentySix = 26;
	  public static final int FieldWidthFourE = 4;
	  /**
	   * A four-byte field at offset 12 covers bytes 12 through 15, while FieldOffsetFourteenB
	   * below starts at 14, so the two ranges share bytes 14 and 15.
	   */
	  public static final int FieldOffsetTwelve = 12;
	  public static final int FieldWidthFourF = 4;
	  public static final int FieldWidthFourG = 4;
	  public static final int FieldOffsetFourteenB = 14;
	  public static final int FieldWidthFourH = 4;
	  public static final int FieldSizeOne = 1;

	  /**
	   * Java char is an unsigned 16-bit type, so every code in this block, including values above
	   * 0x7FFF such as 0x9705, stays a positive number between 0 and 65535.
	   */
	  public static final char CharValueZero = 0x0000;
	  public static final char CharValue1001 = 0x1001;
	  public static final char CharValue1002 = 0x1002;
	  public static final char CharValue1003 = 0x1003;
	  public static final char CharValue1004 = 0x1004;
	  public static final char CharValue1005 = 0x1005;
	  public static final char CharValue1006 = 0x1006;
	  public static final char CharValue1007 = 0x1007;
	  public static final char CharValue1008 = 0x1008;
	  public static final char CharValue1009 = 0x1009;
	  public static final char CharValue100A = 0x100A;
	  public static final char CharValue100B = 0x100B;
	  public static final char CharValue100C = 0x100C;
	  public static final char CharValue100D = 0x100D;
      final public static char CharValue100E = 0x100E;
      final public static char CharValue1014 = 0x1014;
      final public static char CharValue1015 = 0x1015;
      final public static char CharValue1016 = 0x1016;
      final public static char CharValue101B = 0x101B;
      /**
       * The run jumps here from 0x101B to 0x9705. The char constants are not declared in value
       * order, so find a code by its value, not by its position.
       */
      final public static char CharValue9705 = 0x9705;
      final public static char CharValue9706 = 0x9706;

	  /**
	   * These four and ByteValueEight are bytes, while their neighbours are chars. In arithmetic
	   * and comparisons Java widens both to int, so the byte 2 and a char holding 0x0002 compare
	   * equal.
	   */
	  public static final byte ByteValueTwo = 2;
	  public static final byte ByteValueThree = 3;
	  public static final byte ByteValueFour = 4;
	  public static final byte ByteValueFive = 5;
	  public static final char CharValueSix = 0x0006;
	  public static final char CharValueSeven = 0x0007;
	  public static final byte ByteValueEight = 8;
	  public static final char CharValueNine = 0x0009;
	  public static final char CharValueTen = 0x000A;
	  public static final char CharValueEleven = 0x000B;
	  public static final char CharValueTwelve = 0x000C;
	  public static final char CharValueThirteen = 0x000D;
	  public static final char CharValueFourteen = 0x000E;
	  public static final char CharValueOne = 0x0001;
	  /**
	   * Cast to short, a code above 0x7FFF turns negative: 0x9001 is 36865 as a char but -28671 as
	   * a short, so these values should be read and compared as char or int.
	   */
	  public static final char CharValue9001 = 0x9001;
	  public static final char CharValue9002 = 0x9002;
	  public static final char CharValue9003 = 0x9003;
	  public static final char CharValue9011 = 0x9011;
      final public static char CharValue9012 = 0x9012;
	  public static final char CharValue9021 = 0x9021;
	  public static final char CharValue9A01 = 0x9A01;
	  public static final char CharValue9A02 = 0x9A02;
	  public static final char CharValue9B01 = 0x9B01;
	  public static final char CharValue9B11 = 0x9B11;
	  public static final char CharValue9B12 = 0x9B12;
	  /**
	   * An alias that holds the same number as CharValue9003. Because the two are equal constants,
	   * using both as case labels in one switch fails to compile with a duplicate label.
	   */
	  public static final char CharValue9003B = CharValue9003;
	  public static final char CharValue9201 = 0x9201;
	  public static final char CharValue9707 = 0x9707;
	  public static final char CharValue9709 = 0x9709;
      final public static char CharValue9710 = 0x9710;
	  public static final char CharValue9711 = 0x9711;
	  public static final char CharValue9712 = 0x9712;
	  public static final char CharValue9715 = 0x9715;
	  public static final char CharValue9501 = 0x9501;
	  public static final char CharValue9502 = 0x9502;
	  public static final char CharValue9503 = 0x9503;
      final public static char CharValue9716 = 0x9716;
      final public static char CharValue9717 = 0x9717;
	  public static final char CharValue9506 = 0x9506;
      final public static char CharValue9507 = 0x9507;
      final public static char CharValue9718 = 0x9718;
	  /**
	   * An alias of CharValue9B01, with the same limit: equal constants cannot both label cases in
	   * one switch.
	   */
	  public static final char CharValue9B01B = CharValue9B01;
	  public static final char CharValue9990 = 0x9990;
	  public static final char CharValue9991 = 0x9991;
      /**
       * The 0x20xx run begins at 0x2002. The value 0x2001 is held by OK near the end of the class,
       * and the int Code8193 holds the same number.
       */
      final static public char CharValue2002 = 0x2002;
      final static public char CharValue2003 = 0x2003;
      final static public char CharValue2004 = 0x2004;
      final static public char CharValue2005 = 0x2005;
      final static public char CharValue2006 = 0x2006;
      final static public char CharValue2007 = 0x2007;
      final static public char CharValue2008 = 0x2008;
      final static public char CharValue2009 = 0x2009;
      final static public char CharValue200A = 0x200A;
      final static public char CharValue200B = 0x200B;
      final static public char CharValue200C = 0x200C;
      final static public char CharValue200D = 0x200D;
      final static public char CharValue200E = 0x200E;
      final static public char CharValue200F = 0x200F;
      final static public char CharValue2010 = 0x2010;
      final static public char CharValue2012 = 0x2012;
      final static public char CharValue2013 = 0x2013;
      final static public char CharValue2014 = 0x2014;
      final static public char CharValue2015 = 0x2015;
      final static public char CharValue2019 = 0x2019;
      final static public char CharValue201A = 0x201A;
      final static public char CharValue201B = 0x201B;
      final static public char CharValue201C = 0x201C;
      final static public char CharValue201D = 0x201D;
      final static public char CharValue201E = 0x201E;
      final static public char CharValue2020 = 0x2020;
      /**
       * These chars match several int codes below in value; for example, CharValueA001 and
       * Code40961 are both 40961.
       */
      final static public char CharValueA001 = 0xA001;
      final static public char CharValueA002 = 0xA002;
      final static public char CharValueA003 = 0xA003;
      final static public char CharValueA004 = 0xA004;
      final static public char CharValueA00B = 0xA00B;
      final static public char CharValueA021 = 0xA021;
      final static public char CharValueA022 = 0xA022;
      final static public char CharValueA801 = 0xA801;
      final static public char CharValueA802 = 0xA802;

      /**
       * Int codes written in hex. Unlike the Code members further down, the digits in these names
       * are the hex digits of the value.
       */
      final public static int Code3000 = 0x3000;
	  public static final int Code3001 = 0x3001;
	  public static final int Code3002 = 0x3002;
      final public static int Code3006 = 0x3006;
      final static public int Code3008 = 0x3008;
      final static public int Code300A = 0x300A;
	  public static final int Code3800 = 0x3800;
	  public static final int Code3801 = 0x3801;
      final public static int Code3808 = 0x3808;
	  public static final int Code300D = 0x300D;

      /**
       * TwoA is the base for every Two-prefixed alias. All of them are compile-time constants, so
       * their value is copied into each class that reads them, and a change to TwoA only reaches
       * code that is compiled again against it.
       */
      public static final int TwoA = 2;
	  public static final int TwoB = TwoA;
	  public static final int TwoC = TwoA;
	  public static final int TwoD = TwoA;
	  public static final int TwoE = TwoA;
	  public static final int TwoF = TwoA;
	  public static final int TwoG = TwoA;
	  public static final int TwoH = TwoA;
	  public static final int TwoI = TwoA;
	  public static final int TwoJ = TwoA;
	  public static final int TwoK = TwoA;
	  public static final int TwoL = TwoA;
	  public static final int TwoM = TwoA;
	  public static final int TwoN = TwoA;
	  public static final int TwoO = TwoA;
	  public static final int TwoP = TwoA;
	  public static final int TwoQ = TwoA;
	  public static final int TwoR = TwoA;
	  public static final int Size104 = 104;
      final public static int Size31 = 31;
      final public static int Size19 = 19;
	  /**
	   * The One, Three, Four, Five, Six and Seven members follow the same scheme: the A member
	   * holds the literal and each later letter copies it.
	   */
	  public static final int OneA = 1;
	  public static final int TwoS = TwoA;
	  public static final int ThreeA = 3;
	  public static final int FourA = 4;
	  public static final int FiveA = 5;
	  public static final int SixA = 6;
	  public static final int SevenA = 7;
	  public static final int OneB = OneA;
	  public static final int TwoT = TwoA;
	  public static final int ThreeB = ThreeA;
	  public static final int FourB = FourA;
	  public static final int OneC = OneA;
	  public static final int TwoU = TwoA;
	  public static final int ThreeC = ThreeA;
	  public static final int OneD = OneA;
      final public static int TwoV = TwoA;
	  public static final int ThreeD = ThreeA;
	  public static final int FourC = FourA;
	  public static final int TwoW = TwoA;
	  public static final int ThreeE = ThreeA;
	  public static final int OneE = OneA;
	  public static final int TwoX = TwoA;
	  public static final int OneF = OneA;
	  public static final int TwoY = TwoA;
	  public static final int OneG = OneA;
	  public static final int TwoZ = TwoA;
	  public static final int ThreeF = ThreeA;
	  public static final int OneH = OneA;
	  public static final int TwoAA = TwoA;
	  public static final int OneI = OneA;
	  public static final int TwoAB = TwoA;
	  public static final int OneJ = OneA;
	  public static final int TwoAC = TwoA;
	  public static final int OneK = OneA;
	  public static final int TwoAD = TwoA;

	  public static final int OneL = OneA;
	  public static final int TwoAE = TwoA;
	  public static final int ThreeG = ThreeA;

	  /**
	   * This run counts one through eight in order. Each member copies its A base except EightA,
	   * which holds the literal.
	   */
	  public static final int OneM = OneA;
	  public static final int TwoAF = TwoA;
	  public static final int ThreeH = ThreeA;
	  public static final int FourD = FourA;
	  public static final int FiveB = FiveA;
	  public static final int SixB = SixA;
	  public static final int SevenB = SevenA;
	  public static final int EightA = 8;

	  public static final int OneN = OneA;
	  public static final int TwoAG = TwoA;
	  public static final int ThreeI = ThreeA;

	  /**
	   * The Index constants name the plain integers 1 through 13, one for each, in rising order.
	   */
	  public static final int IndexOne = 1;
	  public static final int IndexTwo = 2;
	  public static final int IndexThree = 3;
	  public static final int IndexFour = 4;
	  public static final int IndexFive = 5;
	  public static final int IndexSix = 6;
	  public static final int IndexSeven = 7;
	  public static final int IndexEight = 8;
	  public static final int IndexNine = 9;
	  public static final int IndexTen = 10;
	  public static final int IndexEleven = 11;
	  public static final int IndexTwelve = 12;
	  public static final int IndexThirteen = 13;

      /**
       * Int zero and one written in hex; OneA1 equals OneA.
       */
      final public static int OneA0 = 0x00;
      final public static int OneA1 = 0x01;



	  /*************************************************
	    *
	    * Protocol Code Constants
	    *
	    *************************************************/

	  public static final int Code4097 = 0x1001;
	  /**
	   * In this block the number in each name is the value in decimal, whether the literal is
	   * decimal (4098) or hex (Code4097 = 0x1001 = 4097). These ints equal the chars CharValue1001
	   * to CharValue101B in number, and because each is a constant int within 0 to 65535, it can
	   * be assigned to a char without a cast.
	   */
	  public static final int Code4098 = 4098;
	  public static final int Code4099 = 0x1003;
	  public static final int Code4100 = 0x1004;
	  public static final int Code4101 = 4101;
	  public static final int Code4102 = 4102;
	  public static final int Code4103 = 4103;
	  public static final int Code4104 = 4104;
	  public static final int Code4105 = 0x1009;
	  public static final int Code4106 = 0x100A;
	  final public static int Code4107 = 0x100B;
	  public static final int Code4116 = 4116;
	  public static final int Code4117 = 4117;
      final public static int Code4118 = 4118;
	  public static final int Code4123 = 0x101B;

      /**
       * 0x9016 is 36886, as the name says, and Code37060 below is likewise 0x90C4.
       */
      public static final int Code36886 = 0x9016;
	  public static final int Code37057 = 37057;
	  public static final int Code37058 = 37058;
	  public static final int Code37060 = 0x90C4;
	  public static final int Code37063 = 37063;
	  public static final int Code37064 = 37064;
	  public static final int Code37377 = 37377;
	  public static final int Code37378 = 37378;
	  public static final int Code37379 = 37379;
	  public static final int Code37381 = 37381;
	  public static final int Code37382 = 37382;
      final public static int Code37383 = 37383;
	  public static final int Code37388 = 37388;

	  /**
	   * Codes 38145 to 38152 are 0x9501 to 0x9508. Five of them equal the chars CharValue9501 to
	   * CharValue9503, CharValue9506 and CharValue9507 in number.
	   */
	  public static final int Code38145 = 38145;
	  public static final int Code38146 = 0x9502;
	  public static final int Code38147 = 38147;
	  public static final int Code38148 = 38148;
	  public static final int Code38149 = 0x9505;
	  public static final int Code38150 = 0x9506;
	  public static final int Code38151 = 38151;
      final public static int Code38152 = 38152;



	  /**
	   * 8193 is 0x2001, the same number as the char OK. The run continues to 8224 (0x2020) and
	   * skips 8209, 8214 to 8216 and 8223, the same codes the CharValue20xx run skips.
	   */
	  public static final int Code8193 = 0x2001;
	  public static final int Code8194 = 8194;
      final public static int Code8195 = 8195;
      final public static int Code8196 = 0x2004;
      final public static int Code8197 = 0x2005;
	  public static final int Code8198 = 8198;
      final public static int Code8199 = 0x2007;
      final public static int Code8200 = 0x2008;
	  public static final int Code8201 = 8201;
	  public static final int Code8202 = 0x200A;
	  public static final int Code8203 = 8203;
	  public static final int Code8204 = 0x200C;
	  public static final int Code8205 = 8205;
	  public static final int Code8206 = 0x200E;
	  public static final int Code8207 = 0x200F;
	  public static final int Code8208 = 0x2010;
	  public static final int Code8210 = 0x2012;
	  public static final int Code8211 = 0x2013;
	  public static final int Code8212 = 0x2014;
	  public static final int Code8213 = 0x2015;
	  public static final int Code8217 = 0x2019;
	  public static final int Code8218 = 8218;
		public static final int Code8219 = 8219;
      final public static int Code8220 = 8220;
      final public static int Code8221 = 8221;
      final public static int Code8222 = 0x201E;
	  public static final int Code8224 = 0x2020;


	  /**
	   * 40961 to 40972 are 0xA001 to 0xA00C, and 40974, 40993 and 40994 are 0xA00E, 0xA021 and
	   * 0xA022.
	   */
	  public static final int Code40961 = 40961;
	  public static final int Code40962 = 40962;
	  public static final int Code40963 = 40963;
	  public static final int Code40964 = 40964;
	  public static final int Code40965 = 0xA005;
	  public static final int Code40966 = 40966;
	  public static final int Code40967 = 40967;
      final public static int Code40968 = 0xA008;
	  public static final int Code40969 = 40969;
	  public static final int Code40970 = 40970;
	  public static final int Code40971 = 40971;
	  public static final int Code40972 = 0xA00C;
      final public static int Code40974 = 40974;
      final public static int Code40993 = 40993;
      final public static int Code40994 = 0xA022;

      /**
       * 41472 is 0xA200.
       */
      public static final int Code41472 = 41472;

      /**
       * 43009 and 43010 are 0xA801 and 0xA802, equal in number to CharValueA801 and CharValueA802.
       */
      public static final int Code43009 = 0xA801;
      public static final int Code43010 = 43010;

      /**
       * 41089 is 0xA081. The Code163xx run that follows covers 0x4001 to 0x400D without 0x400B.
       */
      public static final int Code41089 = 41089;
	  public static final int Code16385 = 16385;
	  public static final int Code16386 = 16386;
	  public static final int Code16387 = 16387;
      final public static int Code16388 = 16388;
      final public static int Code16389 = 16389;
      final public static int Code16390 = 16390;
      final public static int Code16391 = 16391;
      final public static int Code16392 = 16392;
      final public static int Code16393 = 16393;
      final public static int Code16394 = 0x400A;
      final public static int Code16396 = 0x400C;
      final public static int Code16397 = 0x400D;
	  /**
	   * 49409, 49410 and 49412 are 0xC101, 0xC102 and 0xC104, and 49153 is 0xC001.
	   */
	  public static final int Code49409 = 49409;
	  public static final int Code49410 = 49410;
	  public static final int Code49412 = 49412;
	  public static final int Code49153 = 49153;

      /**
       * 51713 to 51716 are 0xCA01 to 0xCA04.
       */
      final public static int Code51713 = 51713;
      final public static int Code51714 = 51714;
      final public static int Code51715 = 51715;
      final public static int Code51716 = 51716;

	  /**
	   * 54065 and 54066 are 0xD331 and 0xD332. Code54065B and Code54066B below alias them and sit
	   * next to Code54064 (0xD330).
	   */
	  public static final int Code54065 = 54065;
	  public static final int Code54066 = 54066;

	  /**
	   * 20481 to 20504 are 0x5001 to 0x5018, declared in rising order with gaps.
	   */
	  public static final int Code20481 = 20481;
	  public static final int Code20482 = 20482;
	  public static final int Code20483 = 0x5003;
      final public static int Code20485 = 0x5005;
      final public static int Code20487 = 0x5007;
      final public static int Code20488 = 0x5008;
      final public static int Code20490 = 0x500A;
      final public static int Code20491 = 0x500B;
      final public static int Code20492 = 0x500C;
      final public static int Code20494 = 0x500E;
      final public static int Code20495 = 0x500F;
	  public static final int Code20496 = 0x5010;
      final public static int Code20497 = 0x5011;
	  public static final int Code20499 = 20499;
      final public static int Code20504 = 0x5018;


      /**
       * 0xDA01 through 0xDA33 match the decimal names. With Code55808 (0xDA00) and the two
       * PTPIP_Prop members (0xDA34, 0xDA35), they share the 0xDAxx range.
       */
      final public static int Code55809 = 0xDA01;
      final public static int Code55825 = 0xDA11;
      final public static int Code55841 = 0xDA21;
      final public static int Code55842 = 0xDA22;
      final public static int Code55843 = 0xDA23;
      final public static int Code55844 = 0xDA24;
      final public static int Code55845 = 0xDA25;
      final public static int Code55846 = 0xDA26;
      final public static int Code55847 = 0xDA27;
      final public static int Code55848 = 0xDA28;
      final public static int Code55849 = 0xDA29;
      final public static int Code55851 = 0xDA2B;
      final public static int Code55857 = 0xDA31;
	  public static final int Code55858 = 0xDA32;
      final public static int Code55859 = 0xDA33;

	  /**
	   * 53341 is 0xD05D and 53440 is 0xD0C0.
	   */
	  public static final int Code53341 = 53341;
	  public static final int Code53440 = 0xD0C0;

	  /**
	   * This group is not in numeric order. The codes 0xD311 to 0xD329 are mixed in with 53505
	   * (0xD101), 53515 (0xD10B), 53676 (0xD1AC) and 53824 to 53832 (0xD240 to 0xD248).
	   */
	  public static final int Code54033 = 0xD311;
	  public static final int Code54034 = 0xD312;
	  public static final int Code53505 = 53505;
	  public static final int Code54035 = 0xD313;
	  public static final int Code53515 = 53515;
      final public static int Code54037 = 0xD315;
      final public static int Code54038 = 0xD316;
	  public static final int Code53676 = 53676;
	  public static final int Code53824 = 53824;
	  public static final int Code54039 = 0xD317;
	  public static final int Code53826 = 53826;
      final public static int Code53827 = 0xD243;
      final public static int Code54040 = 0xD318;
	  public static final int Code53829 = 0xD245;
      final public static int Code54041 = 0xD319;
      final public static int Code53832 = 0xD248;
      final public static int Code54048 = 0xD320;
      final public static int Code54049 = 54049;
	  public static final int Code54050 = 0xD322;
      final public static int Code54051 = 0xD323;
	  public static final int Code54052 = 54052;
	  public static final int Code54053 = 0xD325;
	  public static final int Code54054 = 54054;
	  public static final int Code54055 = 0xD327;
	  public static final int Code54056 = 0xD328;
	  public static final int Code54057 = 0xD329;

	  /**
	   * 0xD330 starts a run of three, followed by the two aliases at 0xD331 and 0xD332.
	   */
	  public static final int Code54064 = 0xD330;
	  public static final int Code54065B = Code54065;
	  public static final int Code54066B = Code54066;
	  public static final int Code55808 = 0xDA00;

	  /**
	   * The Seq constants give 1 to 13 by name. SeqTwelve is declared before SeqEleven, which
	   * changes nothing, since each holds its own literal.
	   */
	  public static final int SeqOne = 1;
	  public static final int SeqTwo = 2;
	  public static final int SeqThree = 3;
	  public static final int SeqFour = 4;
	  public static final int SeqFive = 5;
	  public static final int SeqSix = 6;
	  public static final int SeqSeven = 7;
	  public static final int SeqEight = 8;
	  public static final int SeqNine = 9;
	  public static final int SeqTen = 10;
	  public static final int SeqTwelve = 12;
	  public static final int SeqEleven = 11;
	  public static final int SeqThirteen = 13;
	  /**
	   * A second 13 beside SeqThirteen. As equal constants, the two cannot both be case labels in
	   * one switch.
	   */
	  public static final int SeqThirteenB = 13;



		/**
		 * The only non-final field, so it is not a compile-time constant. It cannot be a switch
		 * case label, its value is read at run time, and an assignment from any class changes it
		 * for every reader.
		 */
		public static int DefaultCodeEighteen = 18;

        /**
         * A char holding 0x2001, the same number as the int Code8193. Comparing a char to an int
         * widens the char, so OK == Code8193 is true.
         */
        public static final char OK = 0x2001;

    /**
     * Timer modes are numbered 1 to 4 with no zero, so an int left at its default of 0 matches
     * none of them.
     */
    public static final int TIMER_MODE_OFF = 1;
    public static final int TIMER_MODE_10SEC = 2;
    public static final int TIMER_MODE_2SEC = 3;
    public static final int TIMER_MODE_DOUBLE = 4;

    /**
     * Flash modes 1 to 4 are consecutive, but FLASH_MODE_SLOW_SYNC is 32769, which is 0x8001 and
     * so equals FUNCTIONAL_MODE_BROWSE_MODE. A bare value cannot tell which set it came from.
     */
    public static final int FLASH_MODE_AUTO = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int FLASH_MODE_ON = 3;
    public static final int FLASH_MODE_RED_EYE_AUTO = 4;
    public static final int FLASH_MODE_SLOW_SYNC = 32769;

    /**
     * There are only two remote control modes, 1 and 2. TIMER_MODE_OFF and FLASH_MODE_AUTO also
     * hold 1, so these constants are told apart only by where they are used.
     */
    public static final int REMOTE_CONTROL_MODE_PREVIEW_MODE = 1;
    public static final int REMOTE_CONTROL_MODE_PLAYBACK_MODE = 2;

    /**
     * Standard and sleep modes are 0 and 1, while the other three start at 0x8001 and rise by one.
     */
    public static final int FUNCTIONAL_MODE_STANDARD_MODE = 0x00;
    public static final int FUNCTIONAL_MODE_SLEEP_MODE = 0x01;
    public static final int FUNCTIONAL_MODE_BROWSE_MODE = 0x8001;
    public static final int FUNCTIONAL_MODE_CONTROL_MODE = 0x8002;
    public static final int FUNCTIONAL_MODE_GPS_SYNC_MODE = 0x8003;

    /**
     * The event code is two bytes at offset 8, covering bytes 8 and 9.
     */
    public static final int CONTAINER_EVENT_CODE_OFFSET = 8;
    public static final int CONTAINER_EVENT_CODE_SIZE = 2;
    /**
     * The first parameter is four bytes at offset 14, covering bytes 14 to 17, so a container
     * needs at least 18 bytes before both the code and this parameter can be read.
     */
    public static final int EVENT_PARAMETER1_OFFSET = 14;
    public static final int EVENT_PARAMETER1_SIZE = 4;

    /**
     * These two continue the 0xDAxx codes after Code55859 (0xDA33): the timer is at 0xDA34 and
     * flash charge at 0xDA35, even though flash charge is declared first.
     */
    public static final int PTPIP_Prop_FlashCharge = 0xDA35;
    public static final int PTPIP_Prop_Timer = 0xDA34;

}
