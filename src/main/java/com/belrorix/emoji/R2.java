/*
 * Declares named integer ids, grouped by nested class, for emoji images, other images, view ids,
 * layouts, one array and one attribute set, so other code can name an id instead of writing its
 * number. Every field except Styleable.Emojicon is a public static final int set from a literal,
 * so the compiler copies its value into each class that reads it; a changed value only reaches
 * those callers once they are recompiled. Nothing here has methods or changing state, so no call
 * order applies. Within each nested class the values are distinct and rise in the order the fields
 * are declared. The value ranges of Array2, Styleable.Emojicon, Drawable2, Id and Layout do not
 * overlap, so one number never matches fields in two of those groups.
 */
package com.belrorix.emoji;

/**
 * Holds nothing but nested constant classes and is declared final, so it cannot be subclassed.
 * Callers reach its values through qualified names such as R2.Drawable2.emoji_1f600 and never need
 * an instance.
 */
public final class R2 {
    /**
     * Holds a single array id. Its value is the lowest number declared anywhere in R2, below every
     * Styleable.Emojicon element and every Drawable2 value.
     */
    public static final class Array2 {
        public static final int custom_emoji_texts = 2130903040;
    }

    /**
     * Holds 919 image ids whose values rise from top to bottom. Names are ordered as strings,
     * character by character, and values follow that order. Most values are consecutive, with a
     * few jumps noted below. A value cannot be computed from the text of a name; look it up
     * through the field itself.
     */
    public static final class Drawable2 {
        /**
         * Starts a run of 866 emoji_ fields whose values each rise by exactly one. The run goes
         * from 2131230944 here to 2131231809 at emoji_fffff: 2131231809 − 2131230944 = 865, and
         * adding one gives the 866 fields.
         */
        public static final int emoji_0023 = 2131230944;
        public static final int emoji_0030 = 2131230945;
        public static final int emoji_0031 = 2131230946;
        public static final int emoji_0032 = 2131230947;
        public static final int emoji_0033 = 2131230948;
        public static final int emoji_0034 = 2131230949;
        public static final int emoji_0035 = 2131230950;
        public static final int emoji_0036 = 2131230951;
        public static final int emoji_0037 = 2131230952;
        public static final int emoji_0038 = 2131230953;
        public static final int emoji_0039 = 2131230954;
        public static final int emoji_00a9 = 2131230955;
        public static final int emoji_00ae = 2131230956;
        /**
         * Shows that the run follows string order rather than numeric order of the suffixes.
         * emoji_00ae is 2131230956 and the next field, emoji_1f004, is 2131230957, because '0'
         * sorts before '1'.
         */
        public static final int emoji_1f004 = 2131230957;
        public static final int emoji_1f0cf = 2131230958;
        public static final int emoji_1f170 = 2131230959;
        public static final int emoji_1f171 = 2131230960;
        public static final int emoji_1f17e = 2131230961;
        public static final int emoji_1f17f = 2131230962;
        public static final int emoji_1f18e = 2131230963;
        public static final int emoji_1f191 = 2131230964;
        public static final int emoji_1f192 = 2131230965;
        public static final int emoji_1f193 = 2131230966;
        public static final int emoji_1f194 = 2131230967;
        public static final int emoji_1f195 = 2131230968;
        public static final int emoji_1f196 = 2131230969;
        public static final int emoji_1f197 = 2131230970;
        public static final int emoji_1f198 = 2131230971;
        public static final int emoji_1f199 = 2131230972;
        public static final int emoji_1f19a = 2131230973;
        /**
         * Starts ten fields, up to emoji_1f1fa_1f1f8, whose names hold two groups joined by an
         * underscore. Their values run from 2131230974 to 2131230983 inside the same consecutive
         * run. Code that maps a name string to a value must match the whole name, including the
         * second group.
         */
        public static final int emoji_1f1e8_1f1f3 = 2131230974;
        public static final int emoji_1f1e9_1f1ea = 2131230975;
        public static final int emoji_1f1ea_1f1f8 = 2131230976;
        public static final int emoji_1f1eb_1f1f7 = 2131230977;
        public static final int emoji_1f1ec_1f1e7 = 2131230978;
        public static final int emoji_1f1ee_1f1f9 = 2131230979;
        public static final int emoji_1f1ef_1f1f5 = 2131230980;
        public static final int emoji_1f1f0_1f1f7 = 2131230981;
        public static final int emoji_1f1f7_1f1fa = 2131230982;
        public static final int emoji_1f1fa_1f1f8 = 2131230983;
        /**
         * Follows the two-group names because emoji_1f2 sorts after emoji_1f1. emoji_1f1fa_1f1f8
         * is 2131230983 and emoji_1f201 is 2131230984.
         */
        public static final int emoji_1f201 = 2131230984;
        public static final int emoji_1f202 = 2131230985;
        public static final int emoji_1f21a = 2131230986;
        public static final int emoji_1f22f = 2131230987;
        public static final int emoji_1f232 = 2131230988;
        public static final int emoji_1f233 = 2131230989;
        public static final int emoji_1f234 = 2131230990;
        public static final int emoji_1f235 = 2131230991;
        public static final int emoji_1f236 = 2131230992;
        public static final int emoji_1f237 = 2131230993;
        public static final int emoji_1f238 = 2131230994;
        public static final int emoji_1f239 = 2131230995;
        public static final int emoji_1f23a = 2131230996;
        public static final int emoji_1f250 = 2131230997;
        public static final int emoji_1f251 = 2131230998;
        public static final int emoji_1f300 = 2131230999;
        public static final int emoji_1f301 = 2131231000;
        public static final int emoji_1f302 = 2131231001;
        public static final int emoji_1f303 = 2131231002;
        public static final int emoji_1f304 = 2131231003;
        public static final int emoji_1f305 = 2131231004;
        public static final int emoji_1f306 = 2131231005;
        public static final int emoji_1f307 = 2131231006;
        public static final int emoji_1f308 = 2131231007;
        public static final int emoji_1f309 = 2131231008;
        public static final int emoji_1f30a = 2131231009;
        public static final int emoji_1f30b = 2131231010;
        public static final int emoji_1f30c = 2131231011;
        public static final int emoji_1f30d = 2131231012;
        public static final int emoji_1f30e = 2131231013;
        public static final int emoji_1f30f = 2131231014;
        public static final int emoji_1f310 = 2131231015;
        public static final int emoji_1f311 = 2131231016;
        public static final int emoji_1f312 = 2131231017;
        public static final int emoji_1f313 = 2131231018;
        public static final int emoji_1f314 = 2131231019;
        public static final int emoji_1f315 = 2131231020;
        public static final int emoji_1f316 = 2131231021;
        public static final int emoji_1f317 = 2131231022;
        public static final int emoji_1f318 = 2131231023;
        public static final int emoji_1f319 = 2131231024;
        public static final int emoji_1f31a = 2131231025;
        public static final int emoji_1f31b = 2131231026;
        public static final int emoji_1f31c = 2131231027;
        public static final int emoji_1f31d = 2131231028;
        public static final int emoji_1f31e = 2131231029;
        public static final int emoji_1f31f = 2131231030;
        public static final int emoji_1f330 = 2131231031;
        public static final int emoji_1f331 = 2131231032;
        public static final int emoji_1f332 = 2131231033;
        public static final int emoji_1f333 = 2131231034;
        public static final int emoji_1f334 = 2131231035;
        public static final int emoji_1f335 = 2131231036;
        /**
         * No field is named emoji_1f336, yet emoji_1f335 is 2131231036 and emoji_1f337 is
         * 2131231037, one apart. Adding the difference between two suffixes to a known value
         * therefore lands on the wrong image.
         */
        public static final int emoji_1f337 = 2131231037;
        public static final int emoji_1f338 = 2131231038;
        public static final int emoji_1f339 = 2131231039;
        public static final int emoji_1f33a = 2131231040;
        public static final int emoji_1f33b = 2131231041;
        public static final int emoji_1f33c = 2131231042;
        public static final int emoji_1f33d = 2131231043;
        public static final int emoji_1f33e = 2131231044;
        public static final int emoji_1f33f = 2131231045;
        public static final int emoji_1f340 = 2131231046;
        public static final int emoji_1f341 = 2131231047;
        public static final int emoji_1f342 = 2131231048;
        public static final int emoji_1f343 = 2131231049;
        public static final int emoji_1f344 = 2131231050;
        public static final int emoji_1f345 = 2131231051;
        public static final int emoji_1f346 = 2131231052;
        public static final int emoji_1f347 = 2131231053;
        public static final int emoji_1f348 = 2131231054;
        public static final int emoji_1f349 = 2131231055;
        public static final int emoji_1f34a = 2131231056;
        public static final int emoji_1f34b = 2131231057;
        public static final int emoji_1f34c = 2131231058;
        public static final int emoji_1f34d = 2131231059;
        public static final int emoji_1f34e = 2131231060;
        public static final int emoji_1f34f = 2131231061;
        public static final int emoji_1f350 = 2131231062;
        public static final int emoji_1f351 = 2131231063;
        public static final int emoji_1f352 = 2131231064;
        public static final int emoji_1f353 = 2131231065;
        public static final int emoji_1f354 = 2131231066;
        public static final int emoji_1f355 = 2131231067;
        public static final int emoji_1f356 = 2131231068;
        public static final int emoji_1f357 = 2131231069;
        public static final int emoji_1f358 = 2131231070;
        public static final int emoji_1f359 = 2131231071;
        public static final int emoji_1f35a = 2131231072;
        public static final int emoji_1f35b = 2131231073;
        public static final int emoji_1f35c = 2131231074;
        public static final int emoji_1f35d = 2131231075;
        public static final int emoji_1f35e = 2131231076;
        public static final int emoji_1f35f = 2131231077;
        public static final int emoji_1f360 = 2131231078;
        public static final int emoji_1f361 = 2131231079;
        public static final int emoji_1f362 = 2131231080;
        public static final int emoji_1f363 = 2131231081;
        public static final int emoji_1f364 = 2131231082;
        public static final int emoji_1f365 = 2131231083;
        public static final int emoji_1f366 = 2131231084;
        public static final int emoji_1f367 = 2131231085;
        public static final int emoji_1f368 = 2131231086;
        public static final int emoji_1f369 = 2131231087;
        public static final int emoji_1f36a = 2131231088;
        public static final int emoji_1f36b = 2131231089;
        public static final int emoji_1f36c = 2131231090;
        public static final int emoji_1f36d = 2131231091;
        public static final int emoji_1f36e = 2131231092;
        public static final int emoji_1f36f = 2131231093;
        public static final int emoji_1f370 = 2131231094;
        public static final int emoji_1f371 = 2131231095;
        public static final int emoji_1f372 = 2131231096;
        public static final int emoji_1f373 = 2131231097;
        public static final int emoji_1f374 = 2131231098;
        public static final int emoji_1f375 = 2131231099;
        public static final int emoji_1f376 = 2131231100;
        public static final int emoji_1f377 = 2131231101;
        public static final int emoji_1f378 = 2131231102;
        public static final int emoji_1f379 = 2131231103;
        public static final int emoji_1f37a = 2131231104;
        public static final int emoji_1f37b = 2131231105;
        public static final int emoji_1f37c = 2131231106;
        public static final int emoji_1f380 = 2131231107;
        public static final int emoji_1f381 = 2131231108;
        public static final int emoji_1f382 = 2131231109;
        public static final int emoji_1f383 = 2131231110;
        public static final int emoji_1f384 = 2131231111;
        public static final int emoji_1f385 = 2131231112;
        public static final int emoji_1f386 = 2131231113;
        public static final int emoji_1f387 = 2131231114;
        public static final int emoji_1f388 = 2131231115;
        public static final int emoji_1f389 = 2131231116;
        public static final int emoji_1f38a = 2131231117;
        public static final int emoji_1f38b = 2131231118;
        public static final int emoji_1f38c = 2131231119;
        public static final int emoji_1f38d = 2131231120;
        public static final int emoji_1f38e = 2131231121;
        public static final int emoji_1f38f = 2131231122;
        public static final int emoji_1f390 = 2131231123;
        public static final int emoji_1f391 = 2131231124;
        public static final int emoji_1f392 = 2131231125;
        public static final int emoji_1f393 = 2131231126;
        public static final int emoji_1f3a0 = 2131231127;
        public static final int emoji_1f3a1 = 2131231128;
        public static final int emoji_1f3a2 = 2131231129;
        public static final int emoji_1f3a3 = 2131231130;
        public static final int emoji_1f3a4 = 2131231131;
        public static final int emoji_1f3a5 = 2131231132;
        public static final int emoji_1f3a6 = 2131231133;
        public static final int emoji_1f3a7 = 2131231134;
        public static final int emoji_1f3a8 = 2131231135;
        public static final int emoji_1f3a9 = 2131231136;
        public static final int emoji_1f3aa = 2131231137;
        public static final int emoji_1f3ab = 2131231138;
        public static final int emoji_1f3ac = 2131231139;
        public static final int emoji_1f3ad = 2131231140;
        public static final int emoji_1f3ae = 2131231141;
        public static final int emoji_1f3af = 2131231142;
        public static final int emoji_1f3b0 = 2131231143;
        public static final int emoji_1f3b1 = 2131231144;
        public static final int emoji_1f3b2 = 2131231145;
        public static final int emoji_1f3b3 = 2131231146;
        public static final int emoji_1f3b4 = 2131231147;
        public static final int emoji_1f3b5 = 2131231148;
        public static final int emoji_1f3b6 = 2131231149;
        public static final int emoji_1f3b7 = 2131231150;
        public static final int emoji_1f3b8 = 2131231151;
        public static final int emoji_1f3b9 = 2131231152;
        public static final int emoji_1f3ba = 2131231153;
        public static final int emoji_1f3bb = 2131231154;
        public static final int emoji_1f3bc = 2131231155;
        public static final int emoji_1f3bd = 2131231156;
        public static final int emoji_1f3be = 2131231157;
        public static final int emoji_1f3bf = 2131231158;
        public static final int emoji_1f3c0 = 2131231159;
        public static final int emoji_1f3c1 = 2131231160;
        public static final int emoji_1f3c2 = 2131231161;
        public static final int emoji_1f3c3 = 2131231162;
        public static final int emoji_1f3c4 = 2131231163;
        /**
         * No emoji_1f3c5 field appears here: emoji_1f3c4 is 2131231163 and emoji_1f3c6 is
         * 2131231164. Suffixes skip while the values do not.
         */
        public static final int emoji_1f3c6 = 2131231164;
        public static final int emoji_1f3c7 = 2131231165;
        public static final int emoji_1f3c8 = 2131231166;
        public static final int emoji_1f3c9 = 2131231167;
        public static final int emoji_1f3ca = 2131231168;
        public static final int emoji_1f3e0 = 2131231169;
        public static final int emoji_1f3e1 = 2131231170;
        public static final int emoji_1f3e2 = 2131231171;
        public static final int emoji_1f3e3 = 2131231172;
        public static final int emoji_1f3e4 = 2131231173;
        public static final int emoji_1f3e5 = 2131231174;
        public static final int emoji_1f3e6 = 2131231175;
        public static final int emoji_1f3e7 = 2131231176;
        public static final int emoji_1f3e8 = 2131231177;
        public static final int emoji_1f3e9 = 2131231178;
        public static final int emoji_1f3ea = 2131231179;
        public static final int emoji_1f3eb = 2131231180;
        public static final int emoji_1f3ec = 2131231181;
        public static final int emoji_1f3ed = 2131231182;
        public static final int emoji_1f3ee = 2131231183;
        public static final int emoji_1f3ef = 2131231184;
        public static final int emoji_1f3f0 = 2131231185;
        public static final int emoji_1f400 = 2131231186;
        public static final int emoji_1f401 = 2131231187;
        public static final int emoji_1f402 = 2131231188;
        public static final int emoji_1f403 = 2131231189;
        public static final int emoji_1f404 = 2131231190;
        public static final int emoji_1f405 = 2131231191;
        public static final int emoji_1f406 = 2131231192;
        public static final int emoji_1f407 = 2131231193;
        public static final int emoji_1f408 = 2131231194;
        public static final int emoji_1f409 = 2131231195;
        public static final int emoji_1f40a = 2131231196;
        public static final int emoji_1f40b = 2131231197;
        public static final int emoji_1f40c = 2131231198;
        public static final int emoji_1f40d = 2131231199;
        public static final int emoji_1f40e = 2131231200;
        public static final int emoji_1f40f = 2131231201;
        public static final int emoji_1f410 = 2131231202;
        public static final int emoji_1f411 = 2131231203;
        public static final int emoji_1f412 = 2131231204;
        public static final int emoji_1f413 = 2131231205;
        public static final int emoji_1f414 = 2131231206;
        public static final int emoji_1f415 = 2131231207;
        public static final int emoji_1f416 = 2131231208;
        public static final int emoji_1f417 = 2131231209;
        public static final int emoji_1f418 = 2131231210;
        public static final int emoji_1f419 = 2131231211;
        public static final int emoji_1f41a = 2131231212;
        public static final int emoji_1f41b = 2131231213;
        public static final int emoji_1f41c = 2131231214;
        public static final int emoji_1f41d = 2131231215;
        public static final int emoji_1f41e = 2131231216;
        public static final int emoji_1f41f = 2131231217;
        public static final int emoji_1f420 = 2131231218;
        public static final int emoji_1f421 = 2131231219;
        public static final int emoji_1f422 = 2131231220;
        public static final int emoji_1f423 = 2131231221;
        public static final int emoji_1f424 = 2131231222;
        public static final int emoji_1f425 = 2131231223;
        public static final int emoji_1f426 = 2131231224;
        public static final int emoji_1f427 = 2131231225;
        public static final int emoji_1f428 = 2131231226;
        public static final int emoji_1f429 = 2131231227;
        public static final int emoji_1f42a = 2131231228;
        public static final int emoji_1f42b = 2131231229;
        public static final int emoji_1f42c = 2131231230;
        public static final int emoji_1f42d = 2131231231;
        public static final int emoji_1f42e = 2131231232;
        public static final int emoji_1f42f = 2131231233;
        public static final int emoji_1f430 = 2131231234;
        public static final int emoji_1f431 = 2131231235;
        public static final int emoji_1f432 = 2131231236;
        public static final int emoji_1f433 = 2131231237;
        public static final int emoji_1f434 = 2131231238;
        public static final int emoji_1f435 = 2131231239;
        public static final int emoji_1f436 = 2131231240;
        public static final int emoji_1f437 = 2131231241;
        public static final int emoji_1f438 = 2131231242;
        public static final int emoji_1f439 = 2131231243;
        public static final int emoji_1f43a = 2131231244;
        public static final int emoji_1f43b = 2131231245;
        public static final int emoji_1f43c = 2131231246;
        public static final int emoji_1f43d = 2131231247;
        public static final int emoji_1f43e = 2131231248;
        /**
         * Follows two skipped suffixes. There is no emoji_1f43f between emoji_1f43e (2131231248)
         * and this field (2131231249), and no emoji_1f441 before emoji_1f442 (2131231250).
         */
        public static final int emoji_1f440 = 2131231249;
        public static final int emoji_1f442 = 2131231250;
        public static final int emoji_1f443 = 2131231251;
        public static final int emoji_1f444 = 2131231252;
        public static final int emoji_1f445 = 2131231253;
        public static final int emoji_1f446 = 2131231254;
        public static final int emoji_1f447 = 2131231255;
        public static final int emoji_1f448 = 2131231256;
        public static final int emoji_1f449 = 2131231257;
        public static final int emoji_1f44a = 2131231258;
        public static final int emoji_1f44b = 2131231259;
        public static final int emoji_1f44c = 2131231260;
        public static final int emoji_1f44d = 2131231261;
        public static final int emoji_1f44e = 2131231262;
        public static final int emoji_1f44f = 2131231263;
        public static final int emoji_1f450 = 2131231264;
        public static final int emoji_1f451 = 2131231265;
        public static final int emoji_1f452 = 2131231266;
        public static final int emoji_1f453 = 2131231267;
        public static final int emoji_1f454 = 2131231268;
        public static final int emoji_1f455 = 2131231269;
        public static final int emoji_1f456 = 2131231270;
        public static final int emoji_1f457 = 2131231271;
        public static final int emoji_1f458 = 2131231272;
        public static final int emoji_1f459 = 2131231273;
        public static final int emoji_1f45a = 2131231274;
        public static final int emoji_1f45b = 2131231275;
        public static final int emoji_1f45c = 2131231276;
        public static final int emoji_1f45d = 2131231277;
        public static final int emoji_1f45e = 2131231278;
        public static final int emoji_1f45f = 2131231279;
        public static final int emoji_1f460 = 2131231280;
        public static final int emoji_1f461 = 2131231281;
        public static final int emoji_1f462 = 2131231282;
        public static final int emoji_1f463 = 2131231283;
        public static final int emoji_1f464 = 2131231284;
        public static final int emoji_1f465 = 2131231285;
        public static final int emoji_1f466 = 2131231286;
        public static final int emoji_1f467 = 2131231287;
        public static final int emoji_1f468 = 2131231288;
        public static final int emoji_1f469 = 2131231289;
        public static final int emoji_1f46a = 2131231290;
        public static final int emoji_1f46b = 2131231291;
        public static final int emoji_1f46c = 2131231292;
        public static final int emoji_1f46d = 2131231293;
        public static final int emoji_1f46e = 2131231294;
        public static final int emoji_1f46f = 2131231295;
        public static final int emoji_1f470 = 2131231296;
        public static final int emoji_1f471 = 2131231297;
        public static final int emoji_1f472 = 2131231298;
        public static final int emoji_1f473 = 2131231299;
        public static final int emoji_1f474 = 2131231300;
        public static final int emoji_1f475 = 2131231301;
        public static final int emoji_1f476 = 2131231302;
        public static final int emoji_1f477 = 2131231303;
        public static final int emoji_1f478 = 2131231304;
        public static final int emoji_1f479 = 2131231305;
        public static final int emoji_1f47a = 2131231306;
        public static final int emoji_1f47b = 2131231307;
        public static final int emoji_1f47c = 2131231308;
        public static final int emoji_1f47d = 2131231309;
        public static final int emoji_1f47e = 2131231310;
        public static final int emoji_1f47f = 2131231311;
        public static final int emoji_1f480 = 2131231312;
        public static final int emoji_1f481 = 2131231313;
        public static final int emoji_1f482 = 2131231314;
        public static final int emoji_1f483 = 2131231315;
        public static final int emoji_1f484 = 2131231316;
        public static final int emoji_1f485 = 2131231317;
        public static final int emoji_1f486 = 2131231318;
        public static final int emoji_1f487 = 2131231319;
        public static final int emoji_1f488 = 2131231320;
        public static final int emoji_1f489 = 2131231321;
        public static final int emoji_1f48a = 2131231322;
        public static final int emoji_1f48b = 2131231323;
        public static final int emoji_1f48c = 2131231324;
        public static final int emoji_1f48d = 2131231325;
        public static final int emoji_1f48e = 2131231326;
        public static final int emoji_1f48f = 2131231327;
        public static final int emoji_1f490 = 2131231328;
        public static final int emoji_1f491 = 2131231329;
        public static final int emoji_1f492 = 2131231330;
        public static final int emoji_1f493 = 2131231331;
        public static final int emoji_1f494 = 2131231332;
        public static final int emoji_1f495 = 2131231333;
        public static final int emoji_1f496 = 2131231334;
        public static final int emoji_1f497 = 2131231335;
        public static final int emoji_1f498 = 2131231336;
        public static final int emoji_1f499 = 2131231337;
        public static final int emoji_1f49a = 2131231338;
        public static final int emoji_1f49b = 2131231339;
        public static final int emoji_1f49c = 2131231340;
        public static final int emoji_1f49d = 2131231341;
        public static final int emoji_1f49e = 2131231342;
        public static final int emoji_1f49f = 2131231343;
        public static final int emoji_1f4a0 = 2131231344;
        public static final int emoji_1f4a1 = 2131231345;
        public static final int emoji_1f4a2 = 2131231346;
        public static final int emoji_1f4a3 = 2131231347;
        public static final int emoji_1f4a4 = 2131231348;
        public static final int emoji_1f4a5 = 2131231349;
        public static final int emoji_1f4a6 = 2131231350;
        public static final int emoji_1f4a7 = 2131231351;
        public static final int emoji_1f4a8 = 2131231352;
        public static final int emoji_1f4a9 = 2131231353;
        public static final int emoji_1f4aa = 2131231354;
        public static final int emoji_1f4ab = 2131231355;
        public static final int emoji_1f4ac = 2131231356;
        public static final int emoji_1f4ad = 2131231357;
        public static final int emoji_1f4ae = 2131231358;
        public static final int emoji_1f4af = 2131231359;
        public static final int emoji_1f4b0 = 2131231360;
        public static final int emoji_1f4b1 = 2131231361;
        public static final int emoji_1f4b2 = 2131231362;
        public static final int emoji_1f4b3 = 2131231363;
        public static final int emoji_1f4b4 = 2131231364;
        public static final int emoji_1f4b5 = 2131231365;
        public static final int emoji_1f4b6 = 2131231366;
        public static final int emoji_1f4b7 = 2131231367;
        public static final int emoji_1f4b8 = 2131231368;
        public static final int emoji_1f4b9 = 2131231369;
        public static final int emoji_1f4ba = 2131231370;
        public static final int emoji_1f4bb = 2131231371;
        public static final int emoji_1f4bc = 2131231372;
        public static final int emoji_1f4bd = 2131231373;
        public static final int emoji_1f4be = 2131231374;
        public static final int emoji_1f4bf = 2131231375;
        public static final int emoji_1f4c0 = 2131231376;
        public static final int emoji_1f4c1 = 2131231377;
        public static final int emoji_1f4c2 = 2131231378;
        public static final int emoji_1f4c3 = 2131231379;
        public static final int emoji_1f4c4 = 2131231380;
        public static final int emoji_1f4c5 = 2131231381;
        public static final int emoji_1f4c6 = 2131231382;
        public static final int emoji_1f4c7 = 2131231383;
        public static final int emoji_1f4c8 = 2131231384;
        public static final int emoji_1f4c9 = 2131231385;
        public static final int emoji_1f4ca = 2131231386;
        public static final int emoji_1f4cb = 2131231387;
        public static final int emoji_1f4cc = 2131231388;
        public static final int emoji_1f4cd = 2131231389;
        public static final int emoji_1f4ce = 2131231390;
        public static final int emoji_1f4cf = 2131231391;
        public static final int emoji_1f4d0 = 2131231392;
        public static final int emoji_1f4d1 = 2131231393;
        public static final int emoji_1f4d2 = 2131231394;
        public static final int emoji_1f4d3 = 2131231395;
        public static final int emoji_1f4d4 = 2131231396;
        public static final int emoji_1f4d5 = 2131231397;
        public static final int emoji_1f4d6 = 2131231398;
        public static final int emoji_1f4d7 = 2131231399;
        public static final int emoji_1f4d8 = 2131231400;
        public static final int emoji_1f4d9 = 2131231401;
        public static final int emoji_1f4da = 2131231402;
        public static final int emoji_1f4db = 2131231403;
        public static final int emoji_1f4dc = 2131231404;
        public static final int emoji_1f4dd = 2131231405;
        public static final int emoji_1f4de = 2131231406;
        public static final int emoji_1f4df = 2131231407;
        public static final int emoji_1f4e0 = 2131231408;
        public static final int emoji_1f4e1 = 2131231409;
        public static final int emoji_1f4e2 = 2131231410;
        public static final int emoji_1f4e3 = 2131231411;
        public static final int emoji_1f4e4 = 2131231412;
        public static final int emoji_1f4e5 = 2131231413;
        public static final int emoji_1f4e6 = 2131231414;
        public static final int emoji_1f4e7 = 2131231415;
        public static final int emoji_1f4e8 = 2131231416;
        public static final int emoji_1f4e9 = 2131231417;
        public static final int emoji_1f4ea = 2131231418;
        public static final int emoji_1f4eb = 2131231419;
        public static final int emoji_1f4ec = 2131231420;
        public static final int emoji_1f4ed = 2131231421;
        public static final int emoji_1f4ee = 2131231422;
        public static final int emoji_1f4ef = 2131231423;
        public static final int emoji_1f4f0 = 2131231424;
        public static final int emoji_1f4f1 = 2131231425;
        public static final int emoji_1f4f2 = 2131231426;
        public static final int emoji_1f4f3 = 2131231427;
        public static final int emoji_1f4f4 = 2131231428;
        public static final int emoji_1f4f5 = 2131231429;
        public static final int emoji_1f4f6 = 2131231430;
        public static final int emoji_1f4f7 = 2131231431;
        /**
         * No emoji_1f4f8 field: emoji_1f4f7 is 2131231431 and emoji_1f4f9 is 2131231432.
         */
        public static final int emoji_1f4f9 = 2131231432;
        public static final int emoji_1f4fa = 2131231433;
        public static final int emoji_1f4fb = 2131231434;
        public static final int emoji_1f4fc = 2131231435;
        public static final int emoji_1f500 = 2131231436;
        public static final int emoji_1f501 = 2131231437;
        public static final int emoji_1f502 = 2131231438;
        public static final int emoji_1f503 = 2131231439;
        public static final int emoji_1f504 = 2131231440;
        public static final int emoji_1f505 = 2131231441;
        public static final int emoji_1f506 = 2131231442;
        public static final int emoji_1f507 = 2131231443;
        public static final int emoji_1f508 = 2131231444;
        public static final int emoji_1f509 = 2131231445;
        public static final int emoji_1f50a = 2131231446;
        public static final int emoji_1f50b = 2131231447;
        public static final int emoji_1f50c = 2131231448;
        public static final int emoji_1f50d = 2131231449;
        public static final int emoji_1f50e = 2131231450;
        public static final int emoji_1f50f = 2131231451;
        public static final int emoji_1f510 = 2131231452;
        public static final int emoji_1f511 = 2131231453;
        public static final int emoji_1f512 = 2131231454;
        public static final int emoji_1f513 = 2131231455;
        public static final int emoji_1f514 = 2131231456;
        public static final int emoji_1f515 = 2131231457;
        public static final int emoji_1f516 = 2131231458;
        public static final int emoji_1f517 = 2131231459;
        public static final int emoji_1f518 = 2131231460;
        public static final int emoji_1f519 = 2131231461;
        public static final int emoji_1f51a = 2131231462;
        public static final int emoji_1f51b = 2131231463;
        public static final int emoji_1f51c = 2131231464;
        public static final int emoji_1f51d = 2131231465;
        public static final int emoji_1f51e = 2131231466;
        public static final int emoji_1f51f = 2131231467;
        public static final int emoji_1f520 = 2131231468;
        public static final int emoji_1f521 = 2131231469;
        public static final int emoji_1f522 = 2131231470;
        public static final int emoji_1f523 = 2131231471;
        public static final int emoji_1f524 = 2131231472;
        public static final int emoji_1f525 = 2131231473;
        public static final int emoji_1f526 = 2131231474;
        public static final int emoji_1f527 = 2131231475;
        public static final int emoji_1f528 = 2131231476;
        public static final int emoji_1f529 = 2131231477;
        public static final int emoji_1f52a = 2131231478;
        public static final int emoji_1f52b = 2131231479;
        public static final int emoji_1f52c = 2131231480;
        public static final int emoji_1f52d = 2131231481;
        public static final int emoji_1f52e = 2131231482;
        public static final int emoji_1f52f = 2131231483;
        public static final int emoji_1f530 = 2131231484;
        public static final int emoji_1f531 = 2131231485;
        public static final int emoji_1f532 = 2131231486;
        public static final int emoji_1f533 = 2131231487;
        public static final int emoji_1f534 = 2131231488;
        public static final int emoji_1f535 = 2131231489;
        public static final int emoji_1f536 = 2131231490;
        public static final int emoji_1f537 = 2131231491;
        public static final int emoji_1f538 = 2131231492;
        public static final int emoji_1f539 = 2131231493;
        public static final int emoji_1f53a = 2131231494;
        public static final int emoji_1f53b = 2131231495;
        public static final int emoji_1f53c = 2131231496;
        public static final int emoji_1f53d = 2131231497;
        /**
         * The suffix jumps from 1f53d to 1f550 while the value steps from 2131231497 to
         * 2131231498.
         */
        public static final int emoji_1f550 = 2131231498;
        public static final int emoji_1f551 = 2131231499;
        public static final int emoji_1f552 = 2131231500;
        public static final int emoji_1f553 = 2131231501;
        public static final int emoji_1f554 = 2131231502;
        public static final int emoji_1f555 = 2131231503;
        public static final int emoji_1f556 = 2131231504;
        public static final int emoji_1f557 = 2131231505;
        public static final int emoji_1f558 = 2131231506;
        public static final int emoji_1f559 = 2131231507;
        public static final int emoji_1f55a = 2131231508;
        public static final int emoji_1f55b = 2131231509;
        public static final int emoji_1f55c = 2131231510;
        public static final int emoji_1f55d = 2131231511;
        public static final int emoji_1f55e = 2131231512;
        public static final int emoji_1f55f = 2131231513;
        public static final int emoji_1f560 = 2131231514;
        public static final int emoji_1f561 = 2131231515;
        public static final int emoji_1f562 = 2131231516;
        public static final int emoji_1f563 = 2131231517;
        public static final int emoji_1f564 = 2131231518;
        public static final int emoji_1f565 = 2131231519;
        public static final int emoji_1f566 = 2131231520;
        public static final int emoji_1f567 = 2131231521;
        /**
         * The suffix jumps from 1f567 to 1f5fb while the value steps from 2131231521 to
         * 2131231522.
         */
        public static final int emoji_1f5fb = 2131231522;
        public static final int emoji_1f5fc = 2131231523;
        public static final int emoji_1f5fd = 2131231524;
        public static final int emoji_1f5fe = 2131231525;
        public static final int emoji_1f5ff = 2131231526;
        public static final int emoji_1f600 = 2131231527;
        public static final int emoji_1f601 = 2131231528;
        public static final int emoji_1f602 = 2131231529;
        public static final int emoji_1f603 = 2131231530;
        public static final int emoji_1f604 = 2131231531;
        public static final int emoji_1f605 = 2131231532;
        public static final int emoji_1f606 = 2131231533;
        public static final int emoji_1f607 = 2131231534;
        public static final int emoji_1f608 = 2131231535;
        public static final int emoji_1f609 = 2131231536;
        public static final int emoji_1f60a = 2131231537;
        public static final int emoji_1f60b = 2131231538;
        public static final int emoji_1f60c = 2131231539;
        public static final int emoji_1f60d = 2131231540;
        public static final int emoji_1f60e = 2131231541;
        public static final int emoji_1f60f = 2131231542;
        public static final int emoji_1f610 = 2131231543;
        public static final int emoji_1f611 = 2131231544;
        public static final int emoji_1f612 = 2131231545;
        public static final int emoji_1f613 = 2131231546;
        public static final int emoji_1f614 = 2131231547;
        public static final int emoji_1f615 = 2131231548;
        public static final int emoji_1f616 = 2131231549;
        public static final int emoji_1f617 = 2131231550;
        public static final int emoji_1f618 = 2131231551;
        public static final int emoji_1f619 = 2131231552;
        public static final int emoji_1f61a = 2131231553;
        public static final int emoji_1f61b = 2131231554;
        public static final int emoji_1f61c = 2131231555;
        public static final int emoji_1f61d = 2131231556;
        public static final int emoji_1f61e = 2131231557;
        public static final int emoji_1f61f = 2131231558;
        public static final int emoji_1f620 = 2131231559;
        public static final int emoji_1f621 = 2131231560;
        public static final int emoji_1f622 = 2131231561;
        public static final int emoji_1f623 = 2131231562;
        public static final int emoji_1f624 = 2131231563;
        public static final int emoji_1f625 = 2131231564;
        public static final int emoji_1f626 = 2131231565;
        public static final int emoji_1f627 = 2131231566;
        public static final int emoji_1f628 = 2131231567;
        public static final int emoji_1f629 = 2131231568;
        public static final int emoji_1f62a = 2131231569;
        public static final int emoji_1f62b = 2131231570;
        public static final int emoji_1f62c = 2131231571;
        public static final int emoji_1f62d = 2131231572;
        public static final int emoji_1f62e = 2131231573;
        public static final int emoji_1f62f = 2131231574;
        public static final int emoji_1f630 = 2131231575;
        public static final int emoji_1f631 = 2131231576;
        public static final int emoji_1f632 = 2131231577;
        public static final int emoji_1f633 = 2131231578;
        public static final int emoji_1f634 = 2131231579;
        public static final int emoji_1f635 = 2131231580;
        public static final int emoji_1f636 = 2131231581;
        public static final int emoji_1f637 = 2131231582;
        public static final int emoji_1f638 = 2131231583;
        public static final int emoji_1f639 = 2131231584;
        public static final int emoji_1f63a = 2131231585;
        public static final int emoji_1f63b = 2131231586;
        public static final int emoji_1f63c = 2131231587;
        public static final int emoji_1f63d = 2131231588;
        public static final int emoji_1f63e = 2131231589;
        public static final int emoji_1f63f = 2131231590;
        public static final int emoji_1f640 = 2131231591;
        /**
         * The suffix jumps from 1f640 to 1f645 while the value steps from 2131231591 to
         * 2131231592.
         */
        public static final int emoji_1f645 = 2131231592;
        public static final int emoji_1f646 = 2131231593;
        public static final int emoji_1f647 = 2131231594;
        public static final int emoji_1f648 = 2131231595;
        public static final int emoji_1f649 = 2131231596;
        public static final int emoji_1f64a = 2131231597;
        public static final int emoji_1f64b = 2131231598;
        public static final int emoji_1f64c = 2131231599;
        public static final int emoji_1f64d = 2131231600;
        public static final int emoji_1f64e = 2131231601;
        public static final int emoji_1f64f = 2131231602;
        /**
         * The suffix jumps from 1f64f to 1f680 while the value steps from 2131231602 to
         * 2131231603.
         */
        public static final int emoji_1f680 = 2131231603;
        public static final int emoji_1f681 = 2131231604;
        public static final int emoji_1f682 = 2131231605;
        public static final int emoji_1f683 = 2131231606;
        public static final int emoji_1f684 = 2131231607;
        public static final int emoji_1f685 = 2131231608;
        public static final int emoji_1f686 = 2131231609;
        public static final int emoji_1f687 = 2131231610;
        public static final int emoji_1f688 = 2131231611;
        public static final int emoji_1f689 = 2131231612;
        public static final int emoji_1f68a = 2131231613;
        public static final int emoji_1f68b = 2131231614;
        public static final int emoji_1f68c = 2131231615;
        public static final int emoji_1f68d = 2131231616;
        public static final int emoji_1f68e = 2131231617;
        public static final int emoji_1f68f = 2131231618;
        public static final int emoji_1f690 = 2131231619;
        public static final int emoji_1f691 = 2131231620;
        public static final int emoji_1f692 = 2131231621;
        public static final int emoji_1f693 = 2131231622;
        public static final int emoji_1f694 = 2131231623;
        public static final int emoji_1f695 = 2131231624;
        public static final int emoji_1f696 = 2131231625;
        public static final int emoji_1f697 = 2131231626;
        public static final int emoji_1f698 = 2131231627;
        public static final int emoji_1f699 = 2131231628;
        public static final int emoji_1f69a = 2131231629;
        public static final int emoji_1f69b = 2131231630;
        public static final int emoji_1f69c = 2131231631;
        public static final int emoji_1f69d = 2131231632;
        public static final int emoji_1f69e = 2131231633;
        public static final int emoji_1f69f = 2131231634;
        public static final int emoji_1f6a0 = 2131231635;
        public static final int emoji_1f6a1 = 2131231636;
        public static final int emoji_1f6a2 = 2131231637;
        public static final int emoji_1f6a3 = 2131231638;
        public static final int emoji_1f6a4 = 2131231639;
        public static final int emoji_1f6a5 = 2131231640;
        public static final int emoji_1f6a6 = 2131231641;
        public static final int emoji_1f6a7 = 2131231642;
        public static final int emoji_1f6a8 = 2131231643;
        public static final int emoji_1f6a9 = 2131231644;
        public static final int emoji_1f6aa = 2131231645;
        public static final int emoji_1f6ab = 2131231646;
        public static final int emoji_1f6ac = 2131231647;
        public static final int emoji_1f6ad = 2131231648;
        public static final int emoji_1f6ae = 2131231649;
        public static final int emoji_1f6af = 2131231650;
        public static final int emoji_1f6b0 = 2131231651;
        public static final int emoji_1f6b1 = 2131231652;
        public static final int emoji_1f6b2 = 2131231653;
        public static final int emoji_1f6b3 = 2131231654;
        public static final int emoji_1f6b4 = 2131231655;
        public static final int emoji_1f6b5 = 2131231656;
        public static final int emoji_1f6b6 = 2131231657;
        public static final int emoji_1f6b7 = 2131231658;
        public static final int emoji_1f6b8 = 2131231659;
        public static final int emoji_1f6b9 = 2131231660;
        public static final int emoji_1f6ba = 2131231661;
        public static final int emoji_1f6bb = 2131231662;
        public static final int emoji_1f6bc = 2131231663;
        public static final int emoji_1f6bd = 2131231664;
        public static final int emoji_1f6be = 2131231665;
        public static final int emoji_1f6bf = 2131231666;
        public static final int emoji_1f6c0 = 2131231667;
        public static final int emoji_1f6c1 = 2131231668;
        public static final int emoji_1f6c2 = 2131231669;
        public static final int emoji_1f6c3 = 2131231670;
        public static final int emoji_1f6c4 = 2131231671;
        public static final int emoji_1f6c5 = 2131231672;
        /**
         * Comes after every emoji_1f name even though its suffix is shorter, because '2' sorts
         * after '1'. emoji_1f6c5 is 2131231672 and emoji_203c is 2131231673.
         */
        public static final int emoji_203c = 2131231673;
        public static final int emoji_2049 = 2131231674;
        public static final int emoji_2122 = 2131231675;
        public static final int emoji_2139 = 2131231676;
        public static final int emoji_2194 = 2131231677;
        public static final int emoji_2195 = 2131231678;
        public static final int emoji_2196 = 2131231679;
        public static final int emoji_2197 = 2131231680;
        public static final int emoji_2198 = 2131231681;
        public static final int emoji_2199 = 2131231682;
        public static final int emoji_21a9 = 2131231683;
        public static final int emoji_21aa = 2131231684;
        public static final int emoji_231a = 2131231685;
        public static final int emoji_231b = 2131231686;
        public static final int emoji_23e9 = 2131231687;
        public static final int emoji_23ea = 2131231688;
        public static final int emoji_23eb = 2131231689;
        public static final int emoji_23ec = 2131231690;
        public static final int emoji_23f0 = 2131231691;
        public static final int emoji_23f3 = 2131231692;
        public static final int emoji_24c2 = 2131231693;
        public static final int emoji_25aa = 2131231694;
        public static final int emoji_25ab = 2131231695;
        public static final int emoji_25b6 = 2131231696;
        public static final int emoji_25c0 = 2131231697;
        public static final int emoji_25fb = 2131231698;
        public static final int emoji_25fc = 2131231699;
        public static final int emoji_25fd = 2131231700;
        public static final int emoji_25fe = 2131231701;
        public static final int emoji_2600 = 2131231702;
        public static final int emoji_2601 = 2131231703;
        public static final int emoji_260e = 2131231704;
        public static final int emoji_2611 = 2131231705;
        public static final int emoji_2614 = 2131231706;
        public static final int emoji_2615 = 2131231707;
        public static final int emoji_261d = 2131231708;
        public static final int emoji_263a = 2131231709;
        public static final int emoji_2648 = 2131231710;
        public static final int emoji_2649 = 2131231711;
        public static final int emoji_264a = 2131231712;
        public static final int emoji_264b = 2131231713;
        public static final int emoji_264c = 2131231714;
        public static final int emoji_264d = 2131231715;
        public static final int emoji_264e = 2131231716;
        public static final int emoji_264f = 2131231717;
        public static final int emoji_2650 = 2131231718;
        public static final int emoji_2651 = 2131231719;
        public static final int emoji_2652 = 2131231720;
        public static final int emoji_2653 = 2131231721;
        public static final int emoji_2660 = 2131231722;
        public static final int emoji_2663 = 2131231723;
        public static final int emoji_2665 = 2131231724;
        public static final int emoji_2666 = 2131231725;
        public static final int emoji_2668 = 2131231726;
        public static final int emoji_267b = 2131231727;
        public static final int emoji_267f = 2131231728;
        public static final int emoji_2693 = 2131231729;
        public static final int emoji_26a0 = 2131231730;
        public static final int emoji_26a1 = 2131231731;
        public static final int emoji_26aa = 2131231732;
        public static final int emoji_26ab = 2131231733;
        public static final int emoji_26bd = 2131231734;
        public static final int emoji_26be = 2131231735;
        public static final int emoji_26c4 = 2131231736;
        public static final int emoji_26c5 = 2131231737;
        public static final int emoji_26ce = 2131231738;
        public static final int emoji_26d4 = 2131231739;
        public static final int emoji_26ea = 2131231740;
        public static final int emoji_26f2 = 2131231741;
        public static final int emoji_26f3 = 2131231742;
        public static final int emoji_26f5 = 2131231743;
        public static final int emoji_26fa = 2131231744;
        public static final int emoji_26fd = 2131231745;
        public static final int emoji_2702 = 2131231746;
        public static final int emoji_2705 = 2131231747;
        public static final int emoji_2708 = 2131231748;
        public static final int emoji_2709 = 2131231749;
        public static final int emoji_270a = 2131231750;
        public static final int emoji_270b = 2131231751;
        public static final int emoji_270c = 2131231752;
        public static final int emoji_270f = 2131231753;
        public static final int emoji_2712 = 2131231754;
        public static final int emoji_2714 = 2131231755;
        public static final int emoji_2716 = 2131231756;
        public static final int emoji_2728 = 2131231757;
        public static final int emoji_2733 = 2131231758;
        public static final int emoji_2734 = 2131231759;
        public static final int emoji_2744 = 2131231760;
        public static final int emoji_2747 = 2131231761;
        public static final int emoji_274c = 2131231762;
        public static final int emoji_274e = 2131231763;
        public static final int emoji_2753 = 2131231764;
        public static final int emoji_2754 = 2131231765;
        public static final int emoji_2755 = 2131231766;
        public static final int emoji_2757 = 2131231767;
        public static final int emoji_2764 = 2131231768;
        public static final int emoji_2795 = 2131231769;
        public static final int emoji_2796 = 2131231770;
        public static final int emoji_2797 = 2131231771;
        public static final int emoji_27a1 = 2131231772;
        public static final int emoji_27b0 = 2131231773;
        public static final int emoji_27bf = 2131231774;
        public static final int emoji_2934 = 2131231775;
        public static final int emoji_2935 = 2131231776;
        public static final int emoji_2b05 = 2131231777;
        public static final int emoji_2b06 = 2131231778;
        public static final int emoji_2b07 = 2131231779;
        public static final int emoji_2b1b = 2131231780;
        public static final int emoji_2b1c = 2131231781;
        public static final int emoji_2b50 = 2131231782;
        public static final int emoji_2b55 = 2131231783;
        public static final int emoji_3030 = 2131231784;
        public static final int emoji_303d = 2131231785;
        public static final int emoji_3297 = 2131231786;
        public static final int emoji_3299 = 2131231787;
        /**
         * Sits between emoji_3299 (2131231787) and emoji_custom1 (2131231789), because the digit
         * '5' sorts before the letter 'c'.
         */
        public static final int emoji_50000 = 2131231788;
        /**
         * Starts 20 emoji_custom fields, 2131231789 through 2131231808, in string order: custom1,
         * then custom10 to custom19, then custom2, custom20 and custom3 to custom9. Picking the
         * nth custom image by adding n − 1 to this value does not work. For n = 2 it gives
         * 2131231790, which is emoji_custom10.
         */
        public static final int emoji_custom1 = 2131231789;
        public static final int emoji_custom10 = 2131231790;
        public static final int emoji_custom11 = 2131231791;
        public static final int emoji_custom12 = 2131231792;
        public static final int emoji_custom13 = 2131231793;
        public static final int emoji_custom14 = 2131231794;
        public static final int emoji_custom15 = 2131231795;
        public static final int emoji_custom16 = 2131231796;
        public static final int emoji_custom17 = 2131231797;
        public static final int emoji_custom18 = 2131231798;
        public static final int emoji_custom19 = 2131231799;
        /**
         * 2131231800 here is greater than emoji_custom19 (2131231799), which shows again that the
         * order is by string, not by number.
         */
        public static final int emoji_custom2 = 2131231800;
        public static final int emoji_custom20 = 2131231801;
        public static final int emoji_custom3 = 2131231802;
        public static final int emoji_custom4 = 2131231803;
        public static final int emoji_custom5 = 2131231804;
        public static final int emoji_custom6 = 2131231805;
        public static final int emoji_custom7 = 2131231806;
        public static final int emoji_custom8 = 2131231807;
        public static final int emoji_custom9 = 2131231808;
        /**
         * Ends the consecutive emoji_ run at 2131231809. The next value declared is
         * ic_emoji_nature_light at 2131231960, so the 150 values from 2131231810 to 2131231959
         * have no field in this class.
         */
        public static final int emoji_fffff = 2131231809;
        /**
         * Starts 18 consecutive fields, 2131231960 to 2131231977: six ic_emoji_ stems, each with a
         * plain, an _activated and a _normal name. The stems are in alphabetical order (nature,
         * objects, people, places, recent, symbols), and within each stem the plain name comes
         * first, then _activated, then _normal.
         */
        public static final int ic_emoji_nature_light = 2131231960;
        public static final int ic_emoji_nature_light_activated = 2131231961;
        public static final int ic_emoji_nature_light_normal = 2131231962;
        public static final int ic_emoji_objects_light = 2131231963;
        public static final int ic_emoji_objects_light_activated = 2131231964;
        public static final int ic_emoji_objects_light_normal = 2131231965;
        public static final int ic_emoji_people_light = 2131231966;
        public static final int ic_emoji_people_light_activated = 2131231967;
        public static final int ic_emoji_people_light_normal = 2131231968;
        public static final int ic_emoji_places_light = 2131231969;
        public static final int ic_emoji_places_light_activated = 2131231970;
        public static final int ic_emoji_places_light_normal = 2131231971;
        public static final int ic_emoji_recent_light = 2131231972;
        public static final int ic_emoji_recent_light_activated = 2131231973;
        public static final int ic_emoji_recent_light_normal = 2131231974;
        public static final int ic_emoji_symbols_light = 2131231975;
        public static final int ic_emoji_symbols_light_activated = 2131231976;
        public static final int ic_emoji_symbols_light_normal = 2131231977;
        /**
         * Directly follows the 18 ic_emoji_ fields at 2131231978.
         */
        public static final int ic_emoji_tab_icon_selector = 2131231978;
        /**
         * Red and white are adjacent at 2131232026 and 2131232027. The 47 values from 2131231979
         * to 2131232025 have no field here.
         */
        public static final int icon_point_red = 2131232026;
        public static final int icon_point_white = 2131232027;
        /**
         * Stands alone at 2131232060, with gaps on both sides.
         */
        public static final int keyboard_background_holo = 2131232060;
        /**
         * Starts 30 consecutive orca_ fields, 2131232166 to 2131232195. Where a _normal and a
         * _pressed name share a stem they are adjacent, _normal first, as string order puts 'n'
         * before 'p'.
         */
        public static final int orca_attach_camera_normal = 2131232166;
        public static final int orca_attach_camera_pressed = 2131232167;
        public static final int orca_attach_location_normal = 2131232168;
        public static final int orca_attach_location_pressed = 2131232169;
        public static final int orca_attach_photo_normal = 2131232170;
        public static final int orca_attach_photo_pressed = 2131232171;
        public static final int orca_attachments_arrow = 2131232172;
        public static final int orca_attachments_arrow_reversed = 2131232173;
        public static final int orca_composer_divider_horizontal = 2131232174;
        public static final int orca_composer_divider_vertical = 2131232175;
        public static final int orca_composer_popup_active_normal = 2131232176;
        public static final int orca_composer_popup_active_pressed = 2131232177;
        public static final int orca_composer_popup_normal = 2131232178;
        public static final int orca_composer_popup_pressed = 2131232179;
        public static final int orca_composer_tab = 2131232180;
        public static final int orca_composer_tab_active = 2131232181;
        public static final int orca_composer_tab_dark = 2131232182;
        public static final int orca_composer_tab_pressed = 2131232183;
        public static final int orca_composer_top_divider = 2131232184;
        /**
         * The backspace group has three names: back_normal, front_normal and front_pressed. No
         * back_pressed field is declared. The more group at 925 has the same shape.
         */
        public static final int orca_emoji_backspace_back_normal = 2131232185;
        public static final int orca_emoji_backspace_front_normal = 2131232186;
        public static final int orca_emoji_backspace_front_pressed = 2131232187;
        /**
         * Five category names follow: cars, nature, objects, people, punctuation. The same five
         * words end the Id names emojis_tab_1_people to emojis_tab_5_punctuation. Nothing in this
         * class links the two sets; any pairing happens in the code that uses them.
         */
        public static final int orca_emoji_category_cars = 2131232188;
        public static final int orca_emoji_category_nature = 2131232189;
        public static final int orca_emoji_category_objects = 2131232190;
        public static final int orca_emoji_category_people = 2131232191;
        public static final int orca_emoji_category_punctuation = 2131232192;
        public static final int orca_emoji_more_back_normal = 2131232193;
        public static final int orca_emoji_more_front_normal = 2131232194;
        public static final int orca_emoji_more_front_pressed = 2131232195;
        /**
         * The last and highest value in Drawable2, 2131232358, reached after another gap following
         * orca_emoji_more_front_pressed (2131232195).
         */
        public static final int sym_keyboard_delete_holo_dark = 2131232358;
    }

    /**
     * Holds 14 view ids. They are compile-time constants with distinct values, so they can serve
     * together as case labels in one switch statement. Two equal labels would fail to compile.
     */
    public static final class Id {
        /**
         * Comes first because the capital 'E' sorts before every lowercase letter. Its value
         * 2131296261 is 438 below emojicon_icon.
         */
        public static final int Emoji_GridView = 2131296261;
        public static final int emojicon_icon = 2131296699;
        /**
         * emojicon_icon is 2131296699 and this field is 2131296701. No field here takes
         * 2131296700. From this field on, the emojis_ values are consecutive up to 2131296711.
         */
        public static final int emojis_backspace = 2131296701;
        public static final int emojis_pager = 2131296702;
        public static final int emojis_tab = 2131296703;
        /**
         * emojis_tab_0 (2131296704) and emojis_tab_0_recents (2131296705) are separate ids. A view
         * matched against one will not match the other, and the same holds for emojis_tab_1 and
         * emojis_tab_1_people.
         */
        public static final int emojis_tab_0 = 2131296704;
        public static final int emojis_tab_0_recents = 2131296705;
        public static final int emojis_tab_1 = 2131296706;
        public static final int emojis_tab_1_people = 2131296707;
        /**
         * Only tabs 0 and 1 have both a bare numbered name and a suffixed one. Tabs 2 to 5 exist
         * only in suffixed form, so code that builds or compares tab ids must use these exact
         * fields.
         */
        public static final int emojis_tab_2_nature = 2131296708;
        public static final int emojis_tab_3_objects = 2131296709;
        public static final int emojis_tab_4_cars = 2131296710;
        public static final int emojis_tab_5_punctuation = 2131296711;
        /**
         * The highest Id value, 2131298249, placed last because 'v' sorts after 'e'.
         */
        public static final int viewGroup = 2131298249;
    }

    /**
     * Three consecutive layout ids from 2131427499 to 2131427501. emojicon_grid and emojicon_item
     * come before emojicons because '_' sorts before 's'.
     */
    public static final class Layout {
        public static final int emojicon_grid = 2131427499;
        public static final int emojicon_item = 2131427500;
        public static final int emojicons = 2131427501;
    }

    /**
     * Pairs one int array with five index constants. Each Emojicon_ constant is a position in the
     * Emojicon array, so the constants must stay in step with the array's element order.
     */
    public static final class Styleable {
        /**
         * Unlike the int fields, an array is not a compile-time constant. It is built when
         * Styleable is initialized and read through this field at run time, so callers see its
         * current contents without being recompiled. The first four elements are consecutive,
         * 2130968738 to 2130968741, and the fifth jumps to 2130968942, keeping ascending order.
         */
        public static final int[] Emojicon = new int[]{2130968738, 2130968739, 2130968740, 2130968741, 2130968942};
        /**
         * Index 0, the element 2130968738. Emojicon_emojiconTextLength = 1 selects 2130968739, and
         * Emojicon_emojiconTextStart = 2 selects 2130968740.
         */
        public static final int Emojicon_emojiconSize = 0;
        public static final int Emojicon_emojiconTextLength = 1;
        public static final int Emojicon_emojiconTextStart = 2;
        /**
         * Index 3 selects 2130968741, the last of the four consecutive elements.
         */
        public static final int Emojicon_emojiconUseSystemDefault = 3;
        /**
         * Index 4 selects 2130968942, the last element. Inserting an element before it would move
         * that value to position 5, and this constant would then need to change to match.
         */
        public static final int Emojicon_showCustomEmoji = 4;
    }
}
