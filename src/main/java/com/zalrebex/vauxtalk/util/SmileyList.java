/*
 * Builds the full smiley catalogue once per instance. Two parallel arrays, drawable resource ids
 * and text codes, are zipped by position into IndexedLabel entries, with the id stored through
 * setIndex and the code through setLabel. Callers read the list in array order, either by position
 * or all at once.
 */
package com.zalrebex.vauxtalk.util;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.IndexedLabel;

import java.util.ArrayList;

public class SmileyList {
	/**
	 * Order matters: position i here belongs with position i in codes, and getSmiley takes that
	 * same position.
	 */
	private Integer[] resIds; 

	/**
	 * Text codes matched to resIds by position. Adding or removing a drawable means inserting or
	 * removing its code at the same place, or every later pair shifts.
	 */
	private String [] codes;

	/**
	 * Built in the constructor and never rebuilt. getSmileys returns this same object.
	 */
	private ArrayList<IndexedLabel> smileys;

	/**
	 * Each new instance rebuilds both arrays and the list, so instances share no state.
	 */
	public SmileyList() {

		resIds = new Integer[] {   
				R.drawable.smile_smile, R.drawable.smile_blue_smile, R.drawable.slightly_smile, 

				R.drawable.hahaha_smile, R.drawable.hehe_smile,  

				R.drawable.happy_smile,

				R.drawable.happytear_smile, 

				R.drawable.wink_smile, R.drawable.wink_blue_smile, 

				R.drawable.wink2_smile,

				R.drawable.cheeky_smile,

				R.drawable.yum_smile,

				R.drawable.angree_blue_smile,

				R.drawable.angree_blue_green_smile,

				R.drawable.cheky_wink_smile, R.drawable.cheky_wink_green_smile, 

				R.drawable.smirk_smile, R.drawable.blush_smile, R.drawable.shy_smile, R.drawable.bigeye_smile,

				R.drawable.bigeye_pink_smile, R.drawable.stareye_smile, R.drawable.inlove_smile, 

				R.drawable.kissing_heart_smile, R.drawable.bliss_smile, R.drawable.bliss_pink_smile,  

				R.drawable.kiss_smile, R.drawable.angel_smile, R.drawable.girl_smile, R.drawable.whistle_smile, 

				R.drawable.cowboy_smile, R.drawable.zorro_smile, 

				R.drawable.dracula_smile, R.drawable.clown_smile, R.drawable.ninja_smile,

				R.drawable.ghost_smile,

				R.drawable.devil_smile, R.drawable.frozen_smile, R.drawable.smart_smile, R.drawable.cool_smile,  

				R.drawable.money_smile, R.drawable.sleep_smile,

				R.drawable.evil_smile,

				R.drawable.laugh_smile, R.drawable.clawn_smile, R.drawable.sad_smile, R.drawable.cry_smile,

				R.drawable.cry_blue_smile, R.drawable.worried_smile, R.drawable.sob_smile, 

				R.drawable.underblack_smile,

				R.drawable.surprised_smile,

				R.drawable.hendtrail_smile,

				R.drawable.fear_smile, R.drawable.boom_smile, R.drawable.boom_violet_smile, R.drawable.hmm_smile,

				R.drawable.grumpy_smile, R.drawable.wondering_smile, R.drawable.wondering_violet_smile,

				R.drawable.intro_smile,

				R.drawable.angree_smile, R.drawable.angre_sik_smile, R.drawable.dull_smile,

				R.drawable.speechless_smile, R.drawable.yawn_smile,

				R.drawable.sweat_smile,

				R.drawable.cant_talk_smile,

				R.drawable.dizziness_smile,

				R.drawable.puke_smile, 

				R.drawable.hand_like_smile, R.drawable.hand_dislike_smile, R.drawable.hand_deal_smile,

				R.drawable.hand_ok_smile, R.drawable.hand_stop_smile, R.drawable.hand_victory_smile,

				R.drawable.hand_power_smile, 

				R.drawable.kiss2_smile, R.drawable.heart_smile, R.drawable.broken_heart_smile,

				R.drawable.monkey_smile, R.drawable.monkey2_smile, R.drawable.monkey3_smile,

				R.drawable.alien_smile, R.drawable.dog_smile, R.drawable.cat_smile, R.drawable.snail_smile,

				R.drawable.bug_smile, R.drawable.sun_smile, R.drawable.moon_smile, R.drawable.rainbow_smile,

				R.drawable.rain_smile, R.drawable.earth_smile,

				R.drawable.football_smile,

				R.drawable.basketball_smile,

				R.drawable.ball_smile,

				R.drawable.together_smile, R.drawable.family_smile,

				R.drawable.hamburger_smile, R.drawable.pizza_smile, R.drawable.donut_smile, R.drawable.ice_cream_smile,

				R.drawable.ice_cream2_smile, R.drawable.cup_smile, R.drawable.martini_smile, R.drawable.wine_smile,

				R.drawable.bear_smile,

				R.drawable.beach_smile, R.drawable.cactus_smile, R.drawable.rose_smile, R.drawable.clover_smile,

				R.drawable.plant2_smile, R.drawable.flower_smile, 

				R.drawable.apple_smile, R.drawable.pear_smile, R.drawable.cherry_smile,

				R.drawable.lemon_smile,

				R.drawable.wow_smile,

				R.drawable.question_smile,

				R.drawable.stop_smile,

				R.drawable.music_smile,

				R.drawable.bell_smile,

				R.drawable.mail_smile, R.drawable.card_smile, 

				R.drawable.lamp_smile,

				R.drawable.car2_smile, R.drawable.car_smile, R.drawable.bike_smile,

				R.drawable.shit_smile  

		};

		// For example, position 0 pairs smile_smile with ":)" and position 4 pairs hehe_smile with
		// "|D".
		codes = new String[] {   
				":)", "(SMILE_BLUE)", "(SLIGHTLY_SMILE)",

				"(HAHA_SMILE)", "|D",

				";|)",

				"(ROFI)", 

				";)", "(WINK_BLUE)",

				"(YUM)", 

				":P", 

				"(DP)",

				"(ANGRY_BLUE)",

				"(ANGREE_BLUE_GREEN)",

				";P", "(CHECKY_WINK_GREEN)",

				"(SMIRK)", "(BLUSH)", ":$", "(WOW)",

				"(BIGEYE_PINK)", "(STAREYE)", "<3", 

				"(GHOST)", "(KISSED)", "(BLISS_PINK)",

				"(KISS)", "O)", "(GIRL)", "(SING)", 

				"(COWBOY)", "(ZORROZ)",

				"(CLAWN)", "(DRACULA)", "(NINJA)", 

				"(GHOST_WHITE)",

				"(DEVIL)", "(COLD)", "(NERD)", "B|",

				"$)", "(ZZZ)",

				"(EVIL)",

				":D", "(CLOWN)", ":(", ":'(",

				"(CRY_BLUE)", ":S", "(TOOSAD)",

				";|(",

				":O",

				"(CHRP)",

				"(SCREAM)", "(BOOM)", "(BOOM_VIOLET)", ";(",

				"(GRUMPY)", "(HMM)", "(WONDERING_VIOLET)",

				"(HEADSET)",

				"(ANGRY)", "(ANGRY_SIK)", "(SAD)",

				":|", "(YAWN)",

				"(SWEAT)",

				":X",

				"(HYPNOS)",

				"(PUKE)", 

				"(LIKE)", "(DISLIKE)", "(HANDSHAKE)",

				"(OK)", "(STOP)", "(V)",

				"(POWER)", 

				"(LIPS)", "(HEART)", "(BHEART)",

				"(NOSEE)", "(NOLISTEN)", "(NOTELL)",

				"(GRALIEN)", "(DOG)", "(CAT)", "(SNAIL)",

				"(BUG)", "(SUNNY)", "(MOON)", "(RAINBOW)",

				"(REIN)", "(EARTH)",

				"(FOOT_BALL)",

				"(BASKET_BALL)",

				"(BALL)",

				"(TOGETHER)", "(FAMILY)",

				"(HAM)", "(PIZZA)", "(DONUT)", "(ICE_CREAM)",

				"(ICE_CR)", "(COFFEE)", "(COCKTAIL)", "(WINE)",

				"(BEER)",

				"(PALMA)", "(CACTUS)", "(ROSE)", "(CLOVER)",

				"(LEAF)", "(FLOWER)",

				"(APPLE)", "(PEAR)", "(CHERRY)", 

				"(LEMON)",

				"(!)",

				"<?",

				"(OX)",

				"(MUSIC)",

				"(BELL)",

				"(LETER)", "(CARDS)", 

				"(LAMP)", 

				"(CAR)", "(VAN)", "(BIKE)", 

				"(SHIT)"

		};


		smileys = new ArrayList<IndexedLabel>();

		// The bound is resIds.length, so codes must have at least as many entries. A shorter codes
		// array throws ArrayIndexOutOfBoundsException, and extra codes are ignored.
		for (int i = 0; i < resIds.length; i++) {
			IndexedLabel il = new IndexedLabel();
			il.setIndex(resIds[i]);
			il.setLabel(codes[i]);
			smileys.add(il);
		}

	}   

	/**
	 * Takes a position in array order, from 0 to size minus one. Any other value throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public IndexedLabel getSmiley(int it) {
		return smileys.get(it);
	}

	/**
	 * Returns the internal list itself, so changes a caller makes are seen by every later
	 * getSmiley call on this instance.
	 */
	public ArrayList<IndexedLabel> getSmileys() {
		return smileys;
	}


}
