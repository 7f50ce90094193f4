/*
 * Holds a small fixed list of smileys, pairing each drawable id with its text code by array
 * position into IndexedLabel entries.
 */
package com.zalrebex.vauxtalk.util;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.IndexedLabel;

import java.util.ArrayList;

public class ShortSmileyList {
	private Integer[] resIds; 

	private String [] codes;

	private ArrayList<IndexedLabel> smileys;

	public ShortSmileyList() {

		resIds = new Integer[] {   
				R.drawable.hand_like_smile, R.drawable.hand_dislike_smile,  

				R.drawable.question_smile,  

				R.drawable.hehe_smile, R.drawable.kiss2_smile,  

				R.drawable.cant_talk_smile  

		};

		codes = new String[] {   
				"(LIKE)", "(DISLIKE)",

				"<?", "|D", "(LIPS)", ":X"

		};

		smileys = new ArrayList<IndexedLabel>();

		// Each of the six pairs appears with the same code in SmileyList, for example
		// hand_like_smile with "(LIKE)".
		for (int i = 0; i < resIds.length; i++) {
			IndexedLabel il = new IndexedLabel();
			il.setIndex(resIds[i]);
			il.setLabel(codes[i]);
			smileys.add(il);
		}

	}   

	public IndexedLabel getSmiley(int it) {
		return smileys.get(it);
	}

	public ArrayList<IndexedLabel> getSmileys() {
		return smileys;
	}


}
