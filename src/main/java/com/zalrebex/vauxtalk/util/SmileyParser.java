/*
 * Converts chat message text into HTML for display. Bracketed names such as "(heart)" and text
 * codes such as ":)" become img tags, a newline becomes <br/>, and http or ftp links and the
 * marker "#[freeminutes]*" become anchors, while the surrounding text is HTML-escaped. A static
 * block fills two lookup maps and compiles one case-insensitive alternation pattern for each; a
 * match is lowercased and looked up in its map, so a code needs both a pattern alternative and a
 * lowercase map key. replaceSmileys sends a message that contains both "(" and ")" through the
 * bracket pass, which hands the text between bracket codes to appendTextSmileys; other messages go
 * straight to the text pass. When nothing is reported found, the message comes back as given.
 */
package com.zalrebex.vauxtalk.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
	/**
	 * Both patterns are compiled once in the static block below; each call makes its own Matcher
	 * from them.
	 */
	static Pattern textPattern, parenPattern;
	/**
	 * Text-code map: keys are the lowercased codes, except for two entries whose keys are regular
	 * expressions that appendTextSmileys re-matches to build links.
	 */
	static Map<String, String> textSmileyImages = new HashMap<String, String>();
	/**
	 * Bracket-code map: keys include the parentheses and are lowercase, and values are complete
	 * img tags that are inserted as they stand.
	 */
	static Map<String, String> smileyImages = new HashMap<String, String>();
	static {
            smileyImages.put("(!)", "<img src=\"wow_smile\"\\>"); 
            smileyImages.put("(devil)", "<img src=\"devil_smile\"\\>");
            smileyImages.put("(shit)", "<img src=\"shit_smile\"\\>");
            smileyImages.put("(bug)", "<img src=\"bug_smile\"\\>");
            smileyImages.put("(alien)", "<img src=\"alien2_smile\"\\>");
            smileyImages.put("(cards)", "<img src=\"card_smile\"\\>");
            smileyImages.put("(bike)", "<img src=\"bike_smile\"\\>");
            smileyImages.put("(car)", "<img src=\"car2_smile\"\\>");
            smileyImages.put("(van)", "<img src=\"car_smile\"\\>");
            smileyImages.put("(cocktail)", "<img src=\"martini_smile\"\\>");
            smileyImages.put("(ice_cream)", "<img src=\"ice_cream_smile\"\\>");
            smileyImages.put("(wine)", "<img src=\"wine_smile\"\\>");
            smileyImages.put("(rainbow)", "<img src=\"rainbow_smile\"\\>");
            smileyImages.put("(earth)", "<img src=\"earth_smile\"\\>");
            smileyImages.put("(cloudy)", "<img src=\"sun_cloud_smile\"\\>");
            smileyImages.put("(sunny)", "<img src=\"sun_smile\"\\>");
            smileyImages.put("(cactus)", "<img src=\"cactus_smile\"\\>");
            smileyImages.put("(palma)", "<img src=\"beach_smile\"\\>");
            smileyImages.put("(clover)", "<img src=\"clover_smile\"\\>");
            smileyImages.put("(leaf)", "<img src=\"plant2_smile\"\\>");
            smileyImages.put("(flower)", "<img src=\"flower_smile\"\\>");
            smileyImages.put("(rose)", "<img src=\"rose_smile\"\\>");
            smileyImages.put("(pizza)", "<img src=\"pizza_smile\"\\>");
            smileyImages.put("(cherry)", "<img src=\"cherry_smile\"\\>");
            smileyImages.put("(apple)", "<img src=\"apple_smile\"\\>");
            smileyImages.put("(gralien)", "<img src=\"alien_smile\"\\>");
            smileyImages.put("(ball)", "<img src=\"ball_smile\"\\>");
            smileyImages.put("(dog)", "<img src=\"dog_smile\"\\>");
            smileyImages.put("(cat)", "<img src=\"cat_smile\"\\>");
            smileyImages.put("(nolisten)", "<img src=\"monkey2_smile\"\\>");
            smileyImages.put("(notell)", "<img src=\"monkey3_smile\"\\>");
            smileyImages.put("(nosee)", "<img src=\"monkey_smile\"\\>");
            smileyImages.put("(together)", "<img src=\"together_smile\"\\>");
            smileyImages.put("(family)", "<img src=\"family_smile\"\\>");
            smileyImages.put("(beer)", "<img src=\"bear_smile\"\\>");
            smileyImages.put("(music)", "<img src=\"music_smile\"\\>");
            smileyImages.put("(snail)", "<img src=\"snail_smile\"\\>");
            smileyImages.put("(ham)", "<img src=\"hamburger_smile\"\\>");
            smileyImages.put("(ox)", "<img src=\"stop_smile\"\\>");
            smileyImages.put("(rein)", "<img src=\"rain_smile\"\\>");
            smileyImages.put("(lamp)", "<img src=\"lamp_smile\"\\>");
            smileyImages.put("(leter)", "<img src=\"mail_smile\"\\>");
            smileyImages.put("(coffee)", "<img src=\"cup_smile\"\\>"); 
            smileyImages.put("(phone)", "<img src=\"mobile_smile\"\\>");
            smileyImages.put("(lips)", "<img src=\"kiss2_smile\"\\>");
            smileyImages.put("(bheart)", "<img src=\"broken_heart_smile\"\\>");
            smileyImages.put("(heart)", "<img src=\"heart_smile\"\\>");
            smileyImages.put("(power)", "<img src=\"hand_power_smile\"\\>");
            smileyImages.put("(v)", "<img src=\"hand_victory_smile\"\\>");
            smileyImages.put("(stop)", "<img src=\"hand_stop_smile\"\\>");
            smileyImages.put("(ok)", "<img src=\"hand_ok_smile\"\\>");
            smileyImages.put("(handshake)", "<img src=\"hand_deal_smile\"\\>");
            smileyImages.put("(like)", "<img src=\"hand_like_smile\"\\>");
            smileyImages.put("(dislike)", "<img src=\"hand_dislike_smile\"\\>");
            smileyImages.put("(ghost_white)", "<img src=\"ghost_smile\"\\>");
            smileyImages.put("(cold)", "<img src=\"frozen_smile\"\\>");
            smileyImages.put("(angry_blue)", "<img src=\"angree_blue_smile\"\\>");
            smileyImages.put("(boom)", "<img src=\"boom_smile\"\\>");
            smileyImages.put("(angry_sik)", "<img src=\"angre_sik_smile\"\\>");
            smileyImages.put("(puke)", "<img src=\"puke_smile\"\\>");
            smileyImages.put("(ninja)", "<img src=\"ninja_smile\"\\>");
            smileyImages.put("(angry)", "<img src=\"angree_smile\"\\>");
            smileyImages.put("(stareye)", "<img src=\"stareye_smile\"\\>");
            smileyImages.put("(clown)", "<img src=\"clawn_smile\"\\>");
            smileyImages.put("(wow)", "<img src=\"bigeye_smile\"\\>");
            smileyImages.put("(headset)", "<img src=\"intro_smile\"\\>");
            smileyImages.put("(kissed)", "<img src=\"bliss_smile\"\\>");
            smileyImages.put("(hypnos)", "<img src=\"dizziness_smile\"\\>");
            smileyImages.put("(nerd)", "<img src=\"smart_smile\"\\>");
            smileyImages.put("(sweat)", "<img src=\"sweat_smile\"\\>");
            smileyImages.put("(sweat)", "<img src=\"sweat_smile\"\\>");
            smileyImages.put("(chrp)", "<img src=\"hendtrail_smile\"\\>");
            smileyImages.put("(sing)", "<img src=\"whistle_smile\"\\>");
            smileyImages.put("(yawn)", "<img src=\"yawn_smile\"\\>");
            smileyImages.put("(kiss)", "<img src=\"kiss_smile\"\\>");
            smileyImages.put("(zzz)", "<img src=\"sleep_smile\"\\>");
            smileyImages.put("(scream)", "<img src=\"fear_smile\"\\>");
            smileyImages.put("(evil)", "<img src=\"evil_smile\"\\>");
            smileyImages.put("(hmm)", "<img src=\"wondering_smile\"\\>");
            smileyImages.put("(toosad)", "<img src=\"sob_smile\"\\>");
            smileyImages.put("(sad)", "<img src=\"dull_smile\"\\>");
            smileyImages.put("(yum)", "<img src=\"wink2_smile\"\\>");
            smileyImages.put("(rolf)", "<img src=\"happytear_smile\"\\>");
            // Several codes share one image: "(rolf)" and "(rofi)" here, and "(smile)" with
            // "(haha_smile)".
            smileyImages.put("(rofi)", "<img src=\"happytear_smile\"\\>");
            smileyImages.put("(smile)", "<img src=\"hahaha_smile\"\\>");
            smileyImages.put("(angree_blue_green)", "<img src=\"angree_blue_green_smile\"\\>");
            smileyImages.put("(bigeye_pink)", "<img src=\"bigeye_pink_smile\"\\>");
            smileyImages.put("(bliss_pink)", "<img src=\"bliss_pink_smile\"\\>");
            smileyImages.put("(blush)", "<img src=\"blush_smile\"\\>");
            smileyImages.put("(boom_violet)", "<img src=\"boom_violet_smile\"\\>");
            smileyImages.put("(checky_wink_green)", "<img src=\"cheky_wink_green_smile\"\\>");
            smileyImages.put("(clawn)", "<img src=\"dracula_smile\"\\>");
            smileyImages.put("(cowboy)", "<img src=\"cowboy_smile\"\\>");
            smileyImages.put("(cry_blue)", "<img src=\"cry_blue_smile\"\\>");
            smileyImages.put("(dracula)", "<img src=\"clown_smile\"\\>");
            smileyImages.put("(girl)", "<img src=\"girl_smile\"\\>");
            smileyImages.put("(grumpy)", "<img src=\"grumpy_smile\"\\>");
            smileyImages.put("(ghost)", "<img src=\"kissing_heart_smile\"\\>");
            smileyImages.put("(slightly_smile)", "<img src=\"slightly_smile\"\\>");
            smileyImages.put("(smile_blue)", "<img src=\"smile_blue_smile\"\\>");
            smileyImages.put("(smirk)", "<img src=\"smirk_smile\"\\>");
            smileyImages.put("(wink_blue)", "<img src=\"wink_blue_smile\"\\>");
            smileyImages.put("(wondering_violet)", "<img src=\"wondering_violet_smile\"\\>");
            smileyImages.put("(dp)", "<img src=\"yum_smile\"\\>");
            smileyImages.put("(haha_smile)", "<img src=\"hahaha_smile\"\\>");
            smileyImages.put("(moon)", "<img src=\"moon_smile\"\\>");
            smileyImages.put("(foot_ball)", "<img src=\"football_smile\"\\>");
            smileyImages.put("(basket_ball)", "<img src=\"basketball_smile\"\\>");
            smileyImages.put("(donut)", "<img src=\"donut_smile\"\\>");
            smileyImages.put("(ice_cr)", "<img src=\"ice_cream2_smile\"\\>");
            smileyImages.put("(zorroz)", "<img src=\"zorro_smile\"\\>");
            smileyImages.put("(bell)", "<img src=\"bell_smile\"\\>");
            smileyImages.put("(pear)", "<img src=\"pear_smile\"\\>");
            smileyImages.put("(lemon)", "<img src=\"lemon_smile\"\\>");
             
            
            
            
            // A match is lowercased before lookup, so ":D" reaches the ":d" entry and "B|" reaches
            // "b|".
            textSmileyImages.put("|D", "<img src=\"hehe_smile\"\\>"); 
            textSmileyImages.put(";|(", "<img src=\"underblack_smile\"\\>");
            textSmileyImages.put("<?", "<img src=\"question_smile\"\\>");
            textSmileyImages.put("o)", "<img src=\"angel_smile\"\\>");
            textSmileyImages.put("|d", "<img src=\"hehe_smile\"\\>");
            textSmileyImages.put("<3", "<img src=\"inlove_smile\"\\>");
            textSmileyImages.put("$)", "<img src=\"money_smile\"\\>");
            textSmileyImages.put("b|", "<img src=\"cool_smile\"\\>");
            textSmileyImages.put(";|)", "<img src=\"happy_smile\"\\>");
            textSmileyImages.put(";)", "<img src=\"wink_smile\"\\>");
            textSmileyImages.put(";p", "<img src=\"cheky_wink_smile\"\\>");
            textSmileyImages.put(";(", "<img src=\"hmm_smile\"\\>");            
            // Each line break becomes <br/>, so line breaks survive in the HTML.
            textSmileyImages.put("\n", "<br/>");
            // This key is a regular expression, not a literal code. appendTextSmileys puts the
            // escaped link text in place of each "$0". The lookbehind keeps a trailing "!", "." or
            // "?" out of the link, so a link that ends a sentence stops before the full stop.
            textSmileyImages.put("(?:ht|f)tp://\\S+(?<![!.?])", "<a href=\"$0\">$0</a>");
            // Also a regex key: it matches the literal text "#[freeminutes]*" and yields a fixed
            // anchor whose text is GET MORE.
            textSmileyImages.put("\\#\\[freeminutes\\]\\*", "<a href=\"minutes\">GET MORE</a>");
            
            textSmileyImages.put(":p", "<img src=\"cheeky_smile\"\\>");
            textSmileyImages.put(":d", "<img src=\"laugh_smile\"\\>");
            textSmileyImages.put(":x", "<img src=\"cant_talk_smile\"\\>");
            textSmileyImages.put(":o", "<img src=\"surprised_smile\"\\>");
            textSmileyImages.put(":)", "<img src=\"smile_smile\"\\>");
             textSmileyImages.put(":$", "<img src=\"shy_smile\"\\>");
            textSmileyImages.put(":(", "<img src=\"sad_smile\"\\>");
            textSmileyImages.put(":s", "<img src=\"worried_smile\"\\>");
            textSmileyImages.put(":'(", "<img src=\"cry_smile\"\\>");
            textSmileyImages.put(":|", "<img src=\"speechless_smile\"\\>");


            
        // Each builder joins one alternative per code with "|", escaping regex metacharacters such
        // as "(", "|" and "$". Adding a code means adding both a map entry and an alternative
        // here.
        StringBuilder builderText = new StringBuilder();
        StringBuilder builderParen = new StringBuilder();

        // The text pattern scans left to right and, at each position, takes the first alternative
        // that matches. A code that begins with another code would therefore have to be listed
        // before it.
        builderText.append("(\\|D)|");
        builderText.append("(;\\|\\()|");
        builderText.append("(\\<\\?)|");
        builderText.append("(o\\))|");
        builderText.append("(\\|d)|");
        builderText.append("(\\<3)|");
        builderText.append("(\\$\\))|");
        builderText.append("(B\\|)|");
        builderText.append("(b\\|)|");
        builderText.append("(;\\|\\))|");
        builderText.append("(;\\))|");
        builderText.append("(;p)|");	
        builderText.append("(;\\()|");	
        builderText.append("(>)|");
        builderText.append("(\n)|");
        // The link alternatives repeat the map keys exactly, so a span found here also satisfies
        // its key when appendTextSmileys re-matches it.
        builderText.append("(?:ht|f)tp://\\S+(?<![!.?])|");
        builderText.append("(\\#\\[freeminutes\\]\\*)|");
   
        builderText.append("(:p)|");	
        builderText.append("(:d)|");
        builderText.append("(:x)|");
        builderText.append("(:o)|");
        builderText.append("(:\\))|");	
        builderText.append("(:\\$)|");	
        builderText.append("(:\\()|");	
        builderText.append("(:s)|");	
        // ":'(" is listed after ":(" yet still matches, because ":(" needs "(" right after the
        // colon and fails on the apostrophe.
        builderText.append("(:'\\()|");	
        builderText.append("(:\\|)");
        
        
        
        // Every bracket alternative is "(", a name and ")", and no name contains ")". Two
        // alternatives can therefore match at the same position only if they are the same code, so
        // their order does not change the result.
        builderParen.append("(\\(!\\))|");
        builderParen.append("(\\(devil\\))|");
        builderParen.append("(\\(shit\\))|");
        builderParen.append("(\\(bug\\))|");
        builderParen.append("(\\(alien\\))|");
        builderParen.append("(\\(cards\\))|");
        builderParen.append("(\\(bike\\))|");
        builderParen.append("(\\(car\\))|");
        builderParen.append("(\\(van\\))|");
        builderParen.append("(\\(cocktail\\))|");
        builderParen.append("(\\(ice_cream\\))|");
        builderParen.append("(\\(wine\\))|");
        builderParen.append("(\\(rainbow\\))|");
        builderParen.append("(\\(earth\\))|");
        builderParen.append("(\\(cloudy\\))|");
        builderParen.append("(\\(sunny\\))|");
        builderParen.append("(\\(cactus\\))|");
        builderParen.append("(\\(palma\\))|");
        builderParen.append("(\\(clover\\))|");
        builderParen.append("(\\(leaf\\))|");
        builderParen.append("(\\(flower\\))|");
        builderParen.append("(\\(rose\\))|");
        builderParen.append("(\\(pizza\\))|");
        builderParen.append("(\\(cherry\\))|");
        builderParen.append("(\\(apple\\))|");
        builderParen.append("(\\(gralien\\))|");
        builderParen.append("(\\(ball\\))|");
        builderParen.append("(\\(dog\\))|");
        builderParen.append("(\\(cat\\))|");
        builderParen.append("(\\(nolisten\\))|");
        builderParen.append("(\\(notell\\))|");
        builderParen.append("(\\(nosee\\))|");
        builderParen.append("(\\(together\\))|");
        builderParen.append("(\\(family\\))|");
        builderParen.append("(\\(beer\\))|");
        builderParen.append("(\\(music\\))|");
        builderParen.append("(\\(snail\\))|");
        builderParen.append("(\\(ham\\))|");
        builderParen.append("(\\(ox\\))|");
        builderParen.append("(\\(rein\\))|");
        builderParen.append("(\\(lamp\\))|");
        builderParen.append("(\\(leter\\))|");
        builderParen.append("(\\(coffee\\))|");
        builderParen.append("(\\(phone\\))|");
        builderParen.append("(\\(lips\\))|");
        builderParen.append("(\\(bheart\\))|");
        builderParen.append("(\\(heart\\))|");
        builderParen.append("(\\(power\\))|");
        builderParen.append("(\\(v\\))|");
        builderParen.append("(\\(stop\\))|");
        builderParen.append("(\\(ok\\))|");
        builderParen.append("(\\(handshake\\))|");
        builderParen.append("(\\(like\\))|");
        builderParen.append("(\\(dislike\\))|");
        builderParen.append("(\\(ghost_white\\))|");
        builderParen.append("(\\(cold\\))|");
        builderParen.append("(\\(angry_blue\\))|");
        builderParen.append("(\\(boom\\))|");
        builderParen.append("(\\(angry_sik\\))|");
        builderParen.append("(\\(puke\\))|");
        builderParen.append("(\\(ninja\\))|");
        builderParen.append("(\\(angry\\))|");
        builderParen.append("(\\(stareye\\))|");
        builderParen.append("(\\(clown\\))|");
        builderParen.append("(\\(wow\\))|");
        builderParen.append("(\\(headset\\))|");
        builderParen.append("(\\(kissed\\))|");
        builderParen.append("(\\(hypnos\\))|");
        builderParen.append("(\\(nerd\\))|");
        builderParen.append("(\\(sweat\\))|");
        builderParen.append("(\\(sweat\\))|");
        builderParen.append("(\\(chrp\\))|");
        builderParen.append("(\\(sing\\))|");
        builderParen.append("(\\(yawn\\))|");
        builderParen.append("(\\(kiss\\))|");
        builderParen.append("(\\(zzz\\))|");
        builderParen.append("(\\(scream\\))|");
        builderParen.append("(\\(evil\\))|");
        builderParen.append("(\\(hmm\\))|");
        builderParen.append("(\\(toosad\\))|");
        builderParen.append("(\\(sad\\))|");
        builderParen.append("(\\(dp\\))|");        
        builderParen.append("(\\(rolf\\))|");
        builderParen.append("(\\(rofi\\))|");
        builderParen.append("(\\(smile\\))|");

        builderParen.append("(\\(angree_blue_green\\))|");
        builderParen.append("(\\(bigeye_pink\\))|");
        builderParen.append("(\\(bliss_pink\\))|");
        builderParen.append("(\\(blush\\))|");
        builderParen.append("(\\(boom_violet\\))|");
        builderParen.append("(\\(checky_wink_green\\))|");
        builderParen.append("(\\(clawn\\))|");
        builderParen.append("(\\(cowboy\\))|");
        builderParen.append("(\\(cry_blue\\))|");
        builderParen.append("(\\(dracula\\))|");
        builderParen.append("(\\(girl\\))|");
        builderParen.append("(\\(grumpy\\))|");
        builderParen.append("(\\(ghost\\))|");
        builderParen.append("(\\(slightly_smile\\))|");
        builderParen.append("(\\(smile_blue\\))|");
        builderParen.append("(\\(smirk\\))|");
        builderParen.append("(\\(wink_blue\\))|");
        builderParen.append("(\\(wondering_violet\\))|");
        builderParen.append("(\\(yum\\))|");
        
        builderParen.append("(\\(zorroz\\))|");
         builderParen.append("(\\(haha_smile\\))|");
        builderParen.append("(\\(moon\\))|");
        builderParen.append("(\\(foot_ball\\))|");
        builderParen.append("(\\(basket_ball\\))|");
        builderParen.append("(\\(donut\\))|");
        builderParen.append("(\\(ice_cr\\))|");
        builderParen.append("(\\(bell\\))|");
        builderParen.append("(\\(pear\\))|");
        builderParen.append("(\\(lemon\\))|");  
       
        
        // CASE_INSENSITIVE lets "(Heart)" or ":P" match, and the map lookups lowercase the match
        // to find the entry.
        parenPattern = Pattern.compile(builderParen.toString(), Pattern.CASE_INSENSITIVE); 
        textPattern = Pattern.compile(builderText.toString(), Pattern.CASE_INSENSITIVE); 
     
    }
    
    /**
     * msg must not be null, since contains is called on it at once. Returns the HTML built in a
     * local builder when something was reported found, otherwise msg itself.
     */
    public static String replaceSmileys(String msg) {
        StringBuilder builder = new StringBuilder();
        return replaceSmileys(msg, builder) ? builder.toString() : msg;
    }
      
    /**
     * Chooses the pass by a quick character test. Example: "hi :)" has ")" but no "(", so it takes
     * the text pass; "(heart) :)" has both, so the bracket pass runs and its gap " :)" still gets
     * the smile_smile tag. outMsg is appended to and never cleared; it receives either the
     * converted text or msg, and the boolean tells which.
     */
    public static boolean replaceSmileys(String msg, StringBuilder outMsg) {
        boolean isSmileyExists = false;
        if (msg.contains("(") && msg.contains(")")) {
                isSmileyExists = replaceParenSmileys(msg, outMsg, isSmileyExists);
        } else {
                isSmileyExists = replaceTextSmileys(msg, outMsg, isSmileyExists);
        }
        return isSmileyExists;
    }

    /**
     * isSmileyExists is the starting value, and the only caller passes false. Output collects in
     * buffer, so outMsg gets nothing until the end decides between the converted text and the raw
     * message.
     */
    private static boolean replaceParenSmileys(String msg,
            StringBuilder outMsg, boolean isSmileyExists) {
        StringBuilder buffer = new StringBuilder();
        // A fresh Matcher per call keeps the match position local to this call while the compiled
        // pattern is shared.
        Matcher matcher = parenPattern.matcher(msg);
        int last = 0;
        while (matcher.find()) {
            String matching = matcher.group();
            if (matching != null) {
                // Lowercasing maps "(HEART)" to the "(heart)" key. A match with no entry leaves
                // last where it was, so its text stays in the next gap.
                String smileyImage = smileyImages.get(matching.toLowerCase());
                if (smileyImage != null) {
                    // The gap before the code goes through the text pass, which escapes it and
                    // converts any text codes or links inside.
                    appendTextSmileys(msg.substring(last, matcher.start()), buffer);
                    buffer.append(smileyImage);
                    last = matcher.end();
                }
                // The flag is set for each match the matcher reports, whether or not an image was
                // found for it.
                isSmileyExists = true;
            }
        }
        // The rest after the last replaced code gets the same text treatment. Example: "(heart) &
        // co" yields the heart_smile tag followed by " &amp; co".
        if (appendTextSmileys(msg.substring(last), buffer))
            isSmileyExists = true;
        if (isSmileyExists)
            outMsg.append(buffer);
        else
            outMsg.append(msg);
        return isSmileyExists;
    }

    /**
     * The whole message goes through appendTextSmileys into a scratch buffer, which is kept only
     * when a match was found. Example: "ok :(" gives "ok " followed by the sad_smile tag.
     */
    private static boolean replaceTextSmileys(String msg,
            StringBuilder outMsg, boolean isSmileyExists) {
    	StringBuilder buffer = new StringBuilder();
    	if (appendTextSmileys(msg, buffer))
    		isSmileyExists = true;
    	if (isSmileyExists)
    		outMsg.append(buffer);
    	else
    		outMsg.append(msg);
        return isSmileyExists;
    }

    /**
     * Matching runs on the raw text, and only the spans between matches are escaped. Escaping
     * first would break codes that hold special characters: ":'(" would become ":&#39;(" and "<3"
     * would become "&lt;3". The whole text is always appended, so out grows even when this returns
     * false. Empty text appends nothing and returns false.
     */
    private static boolean appendTextSmileys(String text, StringBuilder out) {
        boolean found = false;
        int last = 0;
        Matcher matcher = textPattern.matcher(text);
        while (matcher.find()) {
            found = true;
            // For a link, the lowercased text is never a key, so the lookup gives null and the
            // loop below fills in the anchor. String.replace is literal, so a "$" inside the link
            // is not read as a group reference. The link text is escaped before it enters both the
            // href and the visible text.
            String smileyImage = textSmileyImages.get(matcher.group().toLowerCase());
            // Link entries are keyed by their pattern, so a link is looked up by matching it.
            for (Map.Entry<String, String> link : textSmileyImages.entrySet())
                if (smileyImage == null && link.getValue().startsWith("<a ") && matcher.group().matches("(?i)" + link.getKey()))
                    smileyImage = link.getValue().replace("$0", escapeHtml(matcher.group()));
            // A match with neither a key nor a matching link pattern is not consumed: last stays
            // put, and its characters are escaped with the following gap, yet found is already
            // true.
            if (smileyImage != null) {
                // Example: "hi :) <b>" gives "hi ", then the smile_smile tag, then " &lt;b&gt;".
                out.append(escapeHtml(text.substring(last, matcher.start())));
                // The tag goes in unescaped; it comes from a map value, with any link text inside
                // it already escaped.
                out.append(smileyImage);
                last = matcher.end();
            }
        }
        // Appends the tail after the last converted match, or the whole text when nothing was
        // converted.
        out.append(escapeHtml(text.substring(last)));
        return found;
    }

    /**
     * Encodes the five characters that are special in HTML text and quoted attributes. "&" is
     * encoded too, so text that already looks like an entity shows literally: "&lt;" becomes
     * "&amp;lt;". Quotes matter because escaped link text is placed inside the double-quoted href
     * value.
     */
    private static String escapeHtml(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '&':
                escaped.append("&amp;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
