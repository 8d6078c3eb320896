/*
 * Builds a set of English vocabulary lists for one level and exposes them, grouped under display
 * labels, through one ordered map. Each list is a single string literal with one word or phrase
 * per line. The constructor registers every list in a LinkedHashMap under a heading, and
 * getVocabularyMap returns that map. A caller iterates the map in registration order, splits each
 * value on newlines and trims the pieces before use.
 */
package linguist.vocabulary;

import java.util.LinkedHashMap;

/**
 * The lists are instance fields, but each holds a string literal, and Java interns literals, so
 * every CoreA2 instance points at the same String objects. Only the map is allocated once per
 * instance.
 */
public class CoreA2 {

    /**
     * Entries are separated by a newline plus a space, so splitting on "\n" leaves a leading space
     * on every entry except the first. The "+" joins add no space, so "environment" and "theory"
     * also lack it. Trim each piece after splitting. The list has no trailing newline.
     */
    public final String s1 = "strategy\n investment\n benefit\n resource\n management\n customer\n product\n growth\n performance\n collection\n volume\n category\n series\n unit\n factor\n method\n approach\n project\n property\n task\n risk\n budget\n revenue\n campaign\n competition\n contract\n delivery\n demand\n executive\n facility\n income\n insurance\n marketing\n option\n partnership\n profit\n promotion\n quality\n session\n target\n wealth\n worker\n association\n commission\n committee\n convention\n council\n enterprise\n foundation\n initiative\n institute\n network\n organization\n program\n sector\n union\n" +
                                    "environment\n reality\n standard\n evidence\n degree\n character\n perspective\n solution\n concept\n procedure\n analysis\n status\n memory\n impact\n choice\n behavior\n attitude\n awareness\n context\n database\n discovery\n error\n failure\n feedback\n function\n goal\n insight\n knowledge\n limit\n mechanism\n mood\n motive\n opinion\n pattern\n perception\n phase\n possibility\n principle\n priority\n progress\n purpose\n reaction\n requirement\n responsibility\n scale\n significance\n skill\n source\n style\n theme\n tradition\n variety\n version\n vision\n" +
                                    "theory\n argument\n assumption\n basis\n conclusion\n definition\n description\n discussion\n element\n emphasis\n examination\n explanation\n feature\n formation\n identification\n instance\n investigation\n issue\n layer\n list\n literature\n logic\n movement\n observation\n origin\n participant\n phenomenon\n position\n presence\n proof\n reference\n reflection\n relation\n representative\n resolution\n result\n sample\n scope\n sequence\n shift\n structure\n substance\n suggestion\n tendency\n term\n topic\n transformation\n transition\n trend\n variation";

    /**
     * Uses the same newline-plus-space separator as s1, so the trimming rule applies here too. For
     * example, "achieve\n affect" splits into "achieve" and " affect", and only the second piece
     * needs trimming.
     */
    public final String s2 = "achieve\n affect\n appreciate\n assume\n avoid\n compare\n confirm\n convince\n determine\n emphasize\n enable\n encourage\n ensure\n establish\n examine\n exist\n expand\n expect\n explain\n explore\n express\n identify\n ignore\n imagine\n improve\n indicate\n influence\n inform\n insist\n intend\n introduce\n invest\n involve\n maintain\n manage\n measure\n mention\n notice\n obtain\n occur\n organize\n participate\n perform\n permit\n persuade\n prepare\n present\n prevent\n produce\n promise\n protect\n prove\n provide\n realize\n recognize\n reduce\n reflect\n refuse\n relate\n relax\n release\n rely\n remain\n remember\n remind\n remove\n replace\n reply\n represent\n request\n require\n respond\n restore\n reveal\n review\n satisfy\n search\n select\n separate\n settle\n solve\n suggest\n supply\n support\n suppose\n survive\n suspect\n target\n transfer\n treat\n trust\n understand\n unite";

    /**
     * Several words here also appear in other lists: "expand" is in s2, and "calm", "clean",
     * "dry", "double", "empty" and "direct" are in s4. A consumer that merges all lists into one
     * set gets fewer entries than the sum of the list lengths.
     */
    public final String s3 = "attach\n attend\n bake\n balance\n beat\n bend\n bind\n bite\n blast\n blow\n boil\n borrow\n bounce\n bow\n brush\n burn\n bury\n calm\n celebrate\n chant\n charge\n chase\n chew\n clap\n clean\n climb\n collect\n command\n communicate\n complain\n complete\n concentrate\n conduct\n connect\n construct\n contact\n contain\n control\n cook\n copy\n count\n cover\n crack\n crash\n crawl\n cross\n cry\n dance\n dare\n decorate\n defeat\n defend\n deliver\n depend\n derive\n deserve\n design\n destroy\n detect\n develop\n differ\n direct\n disagree\n disappear\n discard\n disclose\n discover\n display\n distance\n distribute\n disturb\n divide\n double\n drag\n drain\n dream\n dress\n drop\n dry\n dust\n earn\n edit\n educate\n elect\n eliminate\n emerge\n employ\n empty\n encounter\n end\n engage\n enjoy\n enter\n entertain\n escape\n estimate\n evolve\n exceed\n exchange\n excite\n exclude\n excuse\n exercise\n exhibit\n exit\n expand\n experience\n experiment\n export\n extend\n extract";

    /**
     * Besides its overlap with s3, this list repeats "standard" and "executive" from s1.
     * Uniqueness holds only within each label, not across labels.
     */
    public final String s4 = "traditional\n internal\n external\n mental\n physical\n clinical\n financial\n legal\n medical\n political\n social\n cultural\n global\n local\n central\n significant\n simple\n single\n specific\n stable\n standard\n total\n typical\n universal\n valuable\n various\n visual\n vital\n weekly\n western\n whole\n wide\n wild\n wise\n wonderful\n wooden\n working\n wrong\n yellow\n young\n zero\n accurate\n additional\n alternative\n anxious\n appropriate\n attractive\n available\n aware\n basic\n beautiful\n blind\n brief\n bright\n broad\n busy\n calm\n capable\n careful\n cheap\n chemical\n civil\n classic\n clean\n clear\n close\n cold\n combined\n comfortable\n commercial\n common\n competitive\n complex\n confident\n conscious\n consistent\n constant\n contemporary\n continuous\n critical\n curious\n current\n dangerous\n deaf\n dear\n decent\n deep\n definite\n delicious\n democratic\n dense\n dependent\n desperate\n detailed\n digital\n direct\n dirty\n distant\n distinct\n diverse\n domestic\n dominant\n double\n dramatic\n dry\n eager\n early\n eastern\n easy\n economic\n educational\n effective\n efficient\n electrical\n electronic\n elementary\n embarrassed\n emotional\n empty\n endless\n energetic\n enormous\n entire\n environmental\n equal\n essential\n ethnic\n everyday\n evident\n evil\n exact\n excellent\n exceptional\n excessive\n excited\n exclusive\n executive\n exotic\n expensive\n experienced\n experimental\n expert\n explicit\n extensive\n extra\n extraordinary\n extreme";

    /**
     * "customer" and "representative" also appear in s1. Code that counts or deduplicates words
     * across headings sees them under both labels.
     */
    public final String s5 = "candidate\n customer\n generation\n individual\n audience\n author\n agent\n assistant\n athlete\n guest\n hero\n host\n judge\n lawyer\n leader\n manager\n mayor\n neighbor\n officer\n owner\n passenger\n patient\n player\n poet\n politician\n president\n prince\n professor\n reader\n representative\n researcher\n scientist\n secretary\n soldier\n speaker\n specialist\n stranger\n student\n supervisor\n survivor\n thief\n tourist\n user\n victim\n visitor\n volunteer\n witness\n writer";

    /**
     * Shares many entries with s1, such as "memory", "method", "property", "quality", "series",
     * "solution", "status", "structure", "style", "scale" and "opinion". Each copy stays attached
     * to its own label in the map.
     */
    public final String s6 = "community\n culture\n decade\n economy\n education\n election\n estate\n factory\n fashion\n gallery\n garden\n habit\n harbor\n health\n heaven\n heritage\n history\n holiday\n hospital\n hotel\n household\n island\n journey\n jungle\n justice\n kingdom\n laboratory\n landscape\n language\n lecture\n library\n magazine\n market\n marriage\n medal\n media\n memory\n message\n metal\n method\n military\n mountain\n museum\n music\n nation\n nature\n neighborhood\n newspaper\n noise\n novel\n ocean\n office\n opinion\n palace\n parliament\n party\n passion\n peace\n period\n planet\n poem\n poetry\n population\n prison\n prize\n property\n province\n quality\n radio\n railroad\n range\n region\n religion\n river\n route\n safety\n salary\n scale\n scene\n schedule\n science\n screen\n sea\n season\n security\n series\n service\n shadow\n signal\n silence\n site\n situation\n society\n soil\n solution\n space\n speech\n sport\n square\n stage\n station\n status\n stomach\n stone\n storm\n story\n stream\n street\n strength\n structure\n studio\n style\n subject\n success\n summer\n sun\n surface\n system";

    /**
     * "throughout" and "whereas" appear here and again in s8. Both lists use the
     * newline-plus-space separator, so both need trimming.
     */
    public final String s7 = "essentially\n extremely\n throughout\n besides\n despite\n whereas\n highly\n nearly\n mostly\n slightly\n properly\n roughly\n strictly\n truly\n virtually\n widely\n anyway\n anywhere\n everywhere\n nowhere\n somewhat\n somehow\n elsewhere\n otherwise\n therefore\n thus\n hence\n furthermore\n moreover\n alternatively\n accordingly\n naturally\n successfully\n definitely\n specifically\n especially\n particularly\n eventually\n finally\n initially\n recently\n currently\n previously\n primarily\n relatively\n significantly\n increasingly\n surprisingly\n unfortunately\n obviously\n clearly\n possibly\n potentially\n absolutely\n completely\n perfectly\n totally\n partially\n barely\n hardly\n scarcely\n merely\n simply\n purely\n exactly\n precisely\n literally\n effectively\n efficiently\n actively\n directly\n indirectly\n personally\n socially\n physically\n mentally\n emotionally\n technically\n financially\n legally";

    /**
     * Kept separate from the adverb list even though two entries overlap. Its map label places it
     * last when the map is iterated.
     */
    public final String s8 = "throughout\n beneath\n via\n per\n versus\n alongside\n amidst\n underneath\n whereas\n provided\n assuming\n regarding\n concerning\n following\n including\n excluding\n during\n unlike";

    public final String s0 = "What do you do?\nI work as a teacher.\nDo you have any pets?\nI have a dog/cat.\nI like to read books.\nWhat do you like to do in your free time?\nIt's a nice day today.\nWhat is the weather like?\nI'm hungry/thirsty.\nLet's go for a walk.\nCan I help you?\nI need to go now.\nWhere is the nearest bus stop?\nI'm tired.\nWhat is your hobby?\nI like to listen to music.\nCan we take a picture?\nI feel happy/sad.\nDo you want to join me?\nLet's meet again soon.\nDo you have any questions?\nI'd like to order, please.\nHow much does this cost?\nI would like to go to the cinema.\nWhat time does it start?\nI don't understand. Can you repeat that?\nCan I have a glass of water, please?\nI'm looking for a hotel.\nWhat is your favorite food?\nLet's meet at the park.";

    /**
     * Iteration follows the order of the put calls in the constructor, not the order of the field
     * declarations. Every label is distinct, so no put overwrites an earlier one. Putting an
     * existing label again would replace its value but keep its original position.
     */
    private LinkedHashMap<String, String> coreMap;
    /**
     * All nine puts run here, so the map is fully populated before any caller can reach it through
     * getVocabularyMap.
     */
    public CoreA2() {
        coreMap = new LinkedHashMap<>();
        // Registered first, so the phrases come before every word list when the map is iterated,
        // even though s0 is declared after s1 to s8.
        coreMap.put("Useful phrases", s0);
        // Each label pairs a topic with a part of speech. Code that shows or selects lists by
        // heading depends on these exact key strings.
        coreMap.put("Professional & Abstract: Nouns", s1);
        coreMap.put("Cognitive Actions: Verbs", s2);
        coreMap.put("Physical & Social Actions: Verbs", s3);
        coreMap.put("Attributes: Adjectives", s4);
        coreMap.put("People & Roles: Nouns", s5);
        coreMap.put("Society: Nouns", s6);
        coreMap.put("Context: Adverbs", s7);
        coreMap.put("Prepositions and Connectors", s8);
    }

    /**
     * Returns the field itself rather than a copy. A caller's put, remove or clear changes what
     * later calls on the same instance see. The values are the same String references held by the
     * public fields.
     */
    public LinkedHashMap<String, String> getVocabularyMap() { return coreMap; }
}
