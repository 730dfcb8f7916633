/*
 * Converts between EBCDIC bytes and Java chars through two fixed 256-entry lookup tables that a
 * static initializer fills once when the class loads. Decoding masks each byte to an unsigned
 * index into the char table, and decode applies toChar to every byte in order. Encoding indexes
 * the byte table with each char value and sends any char above 255 to the substitute byte, so both
 * directions keep input and output lengths equal. The two tables are not exact inverses of each
 * other for every entry, so a decode followed by an encode need not give back the original bytes.
 */
package com.talrorel.tn3270;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

/**
 * A simple in-package class to implement a built-in EBCDIC IBM-037 codec.
 */
class Ebcdic037Codec extends CodePage {
    
    /**
     * Decode table indexed by the unsigned byte value, holding the char each byte maps to; it is
     * filled only in the static block below, and final fixes the reference but not the array
     * contents.
     */
    private final static char[] ebcdicToChar;
    /**
     * This is the encode table. It has only 256 entries, so encode sends every char above 255 as
     * the substitute byte 0x3F (SUB), as the CP037 charset does.
     */
    private final static byte[] charToEbcdic;
    
    static {
        // Index 0 is never assigned, so it keeps Java's default char value of zero and byte 0
        // decodes to char 0.
        char[] cs = new char[256];
        cs[1] = 1;
        cs[2] = 2;
        cs[3] = 3;
        // Several indices here and below share the output value 63, so decoding is many-to-one for
        // them and the reverse table can send that char back to only one of those bytes.
        cs[4] = 63;
        cs[5] = 9;
        cs[6] = 63;
        cs[7] = 127;
        cs[8] = 63;
        cs[9] = 63;
        cs[10] = 63;
        cs[11] = 11;
        cs[12] = 12;
        cs[13] = 13;
        cs[14] = 14;
        cs[15] = 15;
        cs[16] = 16;
        cs[17] = 17;
        cs[18] = 18;
        cs[19] = 19;
        cs[20] = 63;
        // Indices 21 and 37 both decode to the same char 10, so after a decode only one of those
        // two bytes can come back out of encode.
        cs[21] = 10;
        cs[22] = 8;
        cs[23] = 63;
        cs[24] = 24;
        cs[25] = 25;
        cs[26] = 63;
        cs[27] = 63;
        cs[28] = 28;
        cs[29] = 29;
        cs[30] = 30;
        cs[31] = 31;
        cs[32] = 63;
        cs[33] = 63;
        cs[34] = 63;
        cs[35] = 63;
        cs[36] = 63;
        cs[37] = 10;
        cs[38] = 23;
        cs[39] = 27;
        cs[40] = 63;
        cs[41] = 63;
        cs[42] = 63;
        cs[43] = 63;
        cs[44] = 63;
        cs[45] = 5;
        cs[46] = 6;
        cs[47] = 7;
        cs[48] = 63;
        cs[49] = 63;
        cs[50] = 22;
        cs[51] = 63;
        cs[52] = 63;
        cs[53] = 63;
        cs[54] = 63;
        cs[55] = 4;
        cs[56] = 63;
        cs[57] = 63;
        cs[58] = 63;
        cs[59] = 63;
        cs[60] = 20;
        cs[61] = 21;
        cs[62] = 63;
        cs[63] = 26;
        cs[64] = 32;
        cs[65] = 160;
        cs[66] = 226;
        cs[67] = 228;
        cs[68] = 224;
        cs[69] = 225;
        cs[70] = 227;
        cs[71] = 229;
        cs[72] = 231;
        cs[73] = 241;
        cs[74] = 162;
        cs[75] = 46;
        cs[76] = 60;
        cs[77] = 40;
        cs[78] = 43;
        cs[79] = 124;
        cs[80] = 38;
        cs[81] = 233;
        cs[82] = 234;
        cs[83] = 235;
        cs[84] = 232;
        cs[85] = 237;
        cs[86] = 238;
        cs[87] = 239;
        cs[88] = 236;
        cs[89] = 223;
        cs[90] = 33;
        cs[91] = 36;
        cs[92] = 42;
        cs[93] = 41;
        cs[94] = 59;
        cs[95] = 172;
        cs[96] = 45;
        cs[97] = 47;
        cs[98] = 194;
        cs[99] = 196;
        cs[100] = 192;
        cs[101] = 193;
        cs[102] = 195;
        cs[103] = 197;
        cs[104] = 199;
        cs[105] = 209;
        cs[106] = 166;
        cs[107] = 44;
        cs[108] = 37;
        cs[109] = 95;
        cs[110] = 62;
        cs[111] = 63;
        cs[112] = 248;
        cs[113] = 201;
        cs[114] = 202;
        cs[115] = 203;
        cs[116] = 200;
        cs[117] = 205;
        cs[118] = 206;
        cs[119] = 207;
        cs[120] = 204;
        cs[121] = 96;
        cs[122] = 58;
        cs[123] = 35;
        cs[124] = 64;
        cs[125] = 39;
        cs[126] = 61;
        cs[127] = 34;
        cs[128] = 216;
        cs[129] = 97;
        cs[130] = 98;
        cs[131] = 99;
        cs[132] = 100;
        cs[133] = 101;
        cs[134] = 102;
        cs[135] = 103;
        cs[136] = 104;
        cs[137] = 105;
        cs[138] = 171;
        cs[139] = 187;
        cs[140] = 240;
        cs[141] = 253;
        cs[142] = 254;
        cs[143] = 177;
        cs[144] = 176;
        cs[145] = 106;
        cs[146] = 107;
        cs[147] = 108;
        cs[148] = 109;
        cs[149] = 110;
        cs[150] = 111;
        cs[151] = 112;
        cs[152] = 113;
        cs[153] = 114;
        cs[154] = 170;
        cs[155] = 186;
        cs[156] = 230;
        cs[157] = 184;
        cs[158] = 198;
        cs[159] = 164;
        cs[160] = 181;
        cs[161] = 126;
        cs[162] = 115;
        cs[163] = 116;
        cs[164] = 117;
        cs[165] = 118;
        cs[166] = 119;
        cs[167] = 120;
        cs[168] = 121;
        cs[169] = 122;
        cs[170] = 161;
        cs[171] = 191;
        cs[172] = 208;
        cs[173] = 221;
        cs[174] = 222;
        cs[175] = 174;
        cs[176] = 94;
        cs[177] = 163;
        cs[178] = 165;
        cs[179] = 183;
        cs[180] = 169;
        cs[181] = 167;
        cs[182] = 182;
        cs[183] = 188;
        cs[184] = 189;
        cs[185] = 190;
        cs[186] = 91;
        cs[187] = 93;
        cs[188] = 175;
        cs[189] = 168;
        cs[190] = 180;
        cs[191] = 215;
        cs[192] = 123;
        cs[193] = 65;
        cs[194] = 66;
        cs[195] = 67;
        cs[196] = 68;
        cs[197] = 69;
        cs[198] = 70;
        cs[199] = 71;
        cs[200] = 72;
        cs[201] = 73;
        cs[202] = 173;
        cs[203] = 244;
        cs[204] = 246;
        cs[205] = 242;
        cs[206] = 243;
        cs[207] = 245;
        cs[208] = 125;
        cs[209] = 74;
        cs[210] = 75;
        cs[211] = 76;
        cs[212] = 77;
        cs[213] = 78;
        cs[214] = 79;
        cs[215] = 80;
        cs[216] = 81;
        cs[217] = 82;
        cs[218] = 185;
        cs[219] = 251;
        cs[220] = 252;
        cs[221] = 249;
        cs[222] = 250;
        cs[223] = 255;
        cs[224] = 92;
        cs[225] = 247;
        cs[226] = 83;
        cs[227] = 84;
        cs[228] = 85;
        cs[229] = 86;
        cs[230] = 87;
        cs[231] = 88;
        cs[232] = 89;
        cs[233] = 90;
        cs[234] = 178;
        cs[235] = 212;
        cs[236] = 214;
        cs[237] = 210;
        cs[238] = 211;
        cs[239] = 213;
        cs[240] = 48;
        cs[241] = 49;
        cs[242] = 50;
        cs[243] = 51;
        cs[244] = 52;
        cs[245] = 53;
        cs[246] = 54;
        cs[247] = 55;
        cs[248] = 56;
        cs[249] = 57;
        cs[250] = 179;
        cs[251] = 219;
        cs[252] = 220;
        cs[253] = 217;
        cs[254] = 218;
        cs[255] = 63;
        // The filled local array is assigned to the field only once it is complete, since a blank
        // static final field must be assigned exactly once in the static initializer.
        ebcdicToChar = cs;
        
        // Encode table indexed by char values 0 to 255, holding the byte to send; index 0 is never
        // assigned, so char 0 encodes as byte 0.
        byte[] ds = new byte[256];
        ds[1] = 1;
        ds[2] = 2;
        ds[3] = 3;
        ds[4] = 55;
        ds[5] = 45;
        ds[6] = 46;
        ds[7] = 47;
        ds[8] = 22;
        ds[9] = 5;
        ds[10] = 21;
        ds[11] = 11;
        ds[12] = 12;
        ds[13] = 13;
        ds[14] = 14;
        ds[15] = 15;
        ds[16] = 16;
        ds[17] = 17;
        ds[18] = 18;
        ds[19] = 19;
        ds[20] = 60;
        ds[21] = 61;
        ds[22] = 50;
        ds[23] = 38;
        ds[24] = 24;
        ds[25] = 25;
        ds[26] = 63;
        ds[27] = 39;
        ds[28] = 28;
        ds[29] = 29;
        ds[30] = 30;
        ds[31] = 31;
        ds[32] = 64;
        ds[33] = 90;
        ds[34] = 127;
        ds[35] = 123;
        ds[36] = 91;
        ds[37] = 108;
        ds[38] = 80;
        ds[39] = 125;
        ds[40] = 77;
        ds[41] = 93;
        ds[42] = 92;
        ds[43] = 78;
        ds[44] = 107;
        ds[45] = 96;
        ds[46] = 75;
        ds[47] = 97;
        // Values above 127 do not fit Java's signed byte type, so they need an explicit cast that
        // keeps the low eight bits: 240 is stored as -16 and reads back as 240 once masked with
        // 0xFF.
        ds[48] = (byte) 240;
        ds[49] = (byte) 241;
        ds[50] = (byte) 242;
        ds[51] = (byte) 243;
        ds[52] = (byte) 244;
        ds[53] = (byte) 245;
        ds[54] = (byte) 246;
        ds[55] = (byte) 247;
        ds[56] = (byte) 248;
        ds[57] = (byte) 249;
        ds[58] = 122;
        ds[59] = 94;
        ds[60] = 76;
        ds[61] = 126;
        ds[62] = 110;
        ds[63] = 111;
        ds[64] = 124;
        ds[65] = (byte) 193;
        ds[66] = (byte) 194;
        ds[67] = (byte) 195;
        ds[68] = (byte) 196;
        ds[69] = (byte) 197;
        ds[70] = (byte) 198;
        ds[71] = (byte) 199;
        ds[72] = (byte) 200;
        ds[73] = (byte) 201;
        ds[74] = (byte) 209;
        ds[75] = (byte) 210;
        ds[76] = (byte) 211;
        ds[77] = (byte) 212;
        ds[78] = (byte) 213;
        ds[79] = (byte) 214;
        ds[80] = (byte) 215;
        ds[81] = (byte) 216;
        ds[82] = (byte) 217;
        ds[83] = (byte) 226;
        ds[84] = (byte) 227;
        ds[85] = (byte) 228;
        ds[86] = (byte) 229;
        ds[87] = (byte) 230;
        ds[88] = (byte) 231;
        ds[89] = (byte) 232;
        ds[90] = (byte) 233;
        ds[91] = (byte) 186;
        ds[92] = (byte) 224;
        ds[93] = (byte) 187;
        ds[94] = (byte) 176;
        ds[95] = 109;
        ds[96] = 121;
        ds[97] = (byte) 129;
        ds[98] = (byte) 130;
        ds[99] = (byte) 131;
        ds[100] = (byte) 132;
        ds[101] = (byte) 133;
        ds[102] = (byte) 134;
        ds[103] = (byte) 135;
        ds[104] = (byte) 136;
        ds[105] = (byte) 137;
        ds[106] = (byte) 145;
        ds[107] = (byte) 146;
        ds[108] = (byte) 147;
        ds[109] = (byte) 148;
        ds[110] = (byte) 149;
        ds[111] = (byte) 150;
        ds[112] = (byte) 151;
        ds[113] = (byte) 152;
        ds[114] = (byte) 153;
        ds[115] = (byte) 162;
        ds[116] = (byte) 163;
        ds[117] = (byte) 164;
        ds[118] = (byte) 165;
        ds[119] = (byte) 166;
        ds[120] = (byte) 167;
        ds[121] = (byte) 168;
        ds[122] = (byte) 169;
        ds[123] = (byte) 192;
        ds[124] = 79;
        ds[125] = (byte) 208;
        ds[126] = (byte) 161;
        ds[127] = 7;
        ds[128] = 32;
        ds[129] = 33;
        ds[130] = 34;
        ds[131] = 35;
        ds[132] = 36;
        ds[133] = 21;
        ds[134] = 6;
        ds[135] = 23;
        ds[136] = 40;
        ds[137] = 41;
        ds[138] = 42;
        ds[139] = 43;
        ds[140] = 44;
        ds[141] = 9;
        ds[142] = 10;
        ds[143] = 27;
        ds[144] = 48;
        ds[145] = 49;
        ds[146] = 26;
        ds[147] = 51;
        ds[148] = 52;
        ds[149] = 53;
        ds[150] = 54;
        ds[151] = 8;
        ds[152] = 56;
        ds[153] = 57;
        ds[154] = 58;
        ds[155] = 59;
        ds[156] = 4;
        ds[157] = 20;
        ds[158] = 62;
        ds[159] = (byte) 255;
        ds[160] = 65;
        ds[161] = (byte) 170;
        ds[162] = 74;
        ds[163] = (byte) 177;
        ds[164] = (byte) 159;
        ds[165] = (byte) 178;
        ds[166] = 106;
        ds[167] = (byte) 181;
        ds[168] = (byte) 189;
        ds[169] = (byte) 180;
        ds[170] = (byte) 154;
        ds[171] = (byte) 138;
        ds[172] = 95;
        ds[173] = (byte) 202;
        ds[174] = (byte) 175;
        ds[175] = (byte) 188;
        ds[176] = (byte) 144;
        ds[177] = (byte) 143;
        ds[178] = (byte) 234;
        ds[179] = (byte) 250;
        ds[180] = (byte) 190;
        ds[181] = (byte) 160;
        ds[182] = (byte) 182;
        ds[183] = (byte) 179;
        ds[184] = (byte) 157;
        ds[185] = (byte) 218;
        ds[186] = (byte) 155;
        ds[187] = (byte) 139;
        ds[188] = (byte) 183;
        ds[189] = (byte) 184;
        ds[190] = (byte) 185;
        ds[191] = (byte) 171;
        ds[192] = 100;
        ds[193] = 101;
        ds[194] = 98;
        ds[195] = 102;
        ds[196] = 99;
        ds[197] = 103;
        ds[198] = (byte) 158;
        ds[199] = 104;
        ds[200] = 116;
        ds[201] = 113;
        ds[202] = 114;
        ds[203] = 115;
        ds[204] = 120;
        ds[205] = 117;
        ds[206] = 118;
        ds[207] = 119;
        ds[208] = (byte) 172;
        ds[209] = 105;
        ds[210] = (byte) 237;
        ds[211] = (byte) 238;
        ds[212] = (byte) 235;
        ds[213] = (byte) 239;
        ds[214] = (byte) 236;
        ds[215] = (byte) 191;
        ds[216] = (byte) 128;
        ds[217] = (byte) 253;
        ds[218] = (byte) 254;
        ds[219] = (byte) 251;
        ds[220] = (byte) 252;
        ds[221] = (byte) 173;
        ds[222] = (byte) 174;
        ds[223] = 89;
        ds[224] = 68;
        ds[225] = 69;
        ds[226] = 66;
        ds[227] = 70;
        ds[228] = 67;
        ds[229] = 71;
        ds[230] = (byte) 156;
        ds[231] = 72;
        ds[232] = 84;
        ds[233] = 81;
        ds[234] = 82;
        ds[235] = 83;
        ds[236] = 88;
        ds[237] = 85;
        ds[238] = 86;
        ds[239] = 87;
        ds[240] = (byte) 140;
        ds[241] = 73;
        ds[242] = (byte) 205;
        ds[243] = (byte) 206;
        ds[244] = (byte) 203;
        ds[245] = (byte) 207;
        ds[246] = (byte) 204;
        ds[247] = (byte) 225;
        ds[248] = 112;
        ds[249] = (byte) 221;
        ds[250] = (byte) 222;
        ds[251] = (byte) 219;
        ds[252] = (byte) 220;
        ds[253] = (byte) 141;
        ds[254] = (byte) 142;
        ds[255] = (byte) 223;
        charToEbcdic = ds;
    }
    
    /**
     * Package-private, so only code in this package can build the codec; it passes the name
     * "CP037" to the CodePage constructor and lets any TalrorelException from it reach the caller.
     */
    Ebcdic037Codec() throws TalrorelException {
        super("CP037");
    }
    
    public char toChar(byte b) throws TalrorelException {
        // The & 0xFF turns the signed byte into an index from 0 to 255, so a byte of -63 reads
        // entry 193; without the mask every byte above 127 would give a negative index and an
        // ArrayIndexOutOfBoundsException.
        return ebcdicToChar[b & 0xFF];
    }
    
    /**
     * Returns a new array of the same length as the input, one char per byte, so an empty array
     * gives an empty result and a null array throws NullPointerException at bs.length.
     */
    public char[] decode(byte[] bs) throws TalrorelException {
        // A fresh array is allocated on every call, so results from separate calls never share
        // storage and the caller may change the returned array freely.
        char[] cs = new char[bs.length];
        for (int i = 0; i < bs.length; i++)
            cs[i] = toChar(bs[i]);
        return cs;
    }

    /**
     * This writes one byte per UTF-16 code unit, so the output length always equals str.length().
     * A surrogate pair becomes two SUB bytes, and a null string throws NullPointerException.
     */
    public byte[] encode(String str) throws TalrorelException {
        char[] cs = str.toCharArray();
        byte[] bs = new byte[cs.length];
        for (int i = 0, n = cs.length; i < n; i++)
            bs[i] = cs[i] > 0xFF ? (byte) 0x3F : charToEbcdic[cs[i]];
        return bs;
    }
    
}
