/*
 * Holds a fixed English starter vocabulary as newline-separated strings, with one public constant
 * per word group, and files 25 of them under readable headings in an insertion-ordered map. The
 * constructor fills that map once from the fields, which are already set by then. getVocabularyMap
 * hands the same map to callers, so headings come out in the order the constructor puts them, from
 * Useful Phrases to Adverbs and Miscellaneous. Instances share no state, and each object builds
 * its own map.
 */
package linguist.vocabulary;

import java.util.LinkedHashMap;

/**
 * Each group is a single String rather than a list, and entries are separated by the newline
 * character. In every group except common_phrases, a single space follows each newline. A plain
 * split on the newline therefore gives "a", " an", " the", where every entry but the first begins
 * with a space.
 */
public class CoreA1 {
    public final String articles = "a\n an\n the";
    /**
     * Subject pronouns are paired with their present form of to be, and then the object pronouns
     * appear inside short see sentences. "you are" appears twice, in second and seventh place,
     * because the string is taken verbatim and nothing removes repeats.
     */
    public final String personal_pronouns = "I am\n you are\n he is\n she is\n it is\n we are\n you are\n they are\n you see me\n I see you\n we see him\n they see her\n I see it\n she sees us\n I see you all\n he sees them";
    /**
     * Entries line up by position with possessive_pronouns_2. Index 0 here, my house, matches
     * index 0 there, the house is mine, and both hold seven entries. A caller can pair the two
     * lists element by element only while their order and length stay in step.
     */
    public final String possessive_pronouns_1 = "my house\n your car\n his dog\n her cat\n its apple\n our dream\n their country";
    /**
     * This list uses the same nouns in the same order as possessive_pronouns_1, rewritten with the
     * standalone form. For example, the apple is its sits at index 4, opposite its apple.
     */
    public final String possessive_pronouns_2 = "the house is mine\n the car is yours\n the dog is his\n the cat is hers\n the apple is its\n the dream is ours\n the country is theirs";
    public final String reflexive_pronouns = "myself\n yourself\n himself\n herself\n itself\n ourselves\n yourselves\n themselves";
    /**
     * Each demonstrative is paired with a noun of matching number: this and that with singular
     * nouns, these and those with plural ones.
     */
    public final String demonstrative_pronouns = "this boy\n that girl\n these people\n those houses";
    public final String interrogative_relative_pronouns = "who\n whom\n whose\n which\n what\n whatever\n whichever\n whether";
    public final String quantifiers_indefinite = "all\n any\n some\n every\n no\n none\n each\n both\n either\n neither\n several\n many\n much\n few\n more\n most\n another\n other\n others\n someone\n somebody\n something\n anyone\n anybody\n anything\n everyone\n everybody\n everything\n nobody\n nothing";
    /**
     * Despite its map heading, this list holds zero through ten followed by the ordinals first to
     * fifth, sixteen entries in all.
     */
    public final String numbers_1 = "zero\n one\n two\n three\n four\n five\n six\n seven\n eight\n nine\n ten\n first\n second\n third\n fourth\n fifth";
    public final String numbers_2 = "eleven\n twelve\n thirteen\n fourteen\n fifteen\n sixteen\n seventeen\n eighteen\n nineteen\n twenty";
    /**
     * This list holds the tens from twenty to ninety, then the scale words hundred, thousand,
     * million and billion. Twenty also closes numbers_2. Words shared between groups, such as this
     * one, history or strong, are kept in every group they appear in, because the map stores whole
     * strings and never compares entries across groups.
     */
    public final String numbers_3 = "twenty\n thirty\n forty\n fifty\n sixty\n seventy\n eighty\n ninety\n hundred\n thousand\n million\n billion";
    public final String perpositions = "about\n above\n across\n after\n against\n along\n among\n around\n at\n before\n behind\n below\n beneath\n beside\n between\n beyond\n by\n despite\n down\n during\n for\n from\n in\n inside\n into\n like\n near\n of\n off\n on\n onto\n out\n outside\n over\n past\n since\n through\n throughout\n to\n toward\n under\n until\n up\n upon\n with\n within\n without";
    public final String conjunctions = "and\n but\n or\n so\n because\n if\n when\n while\n although\n though\n unless\n yet\n nor\n whereas";
    /**
     * The 24 entries are in alphabetical order and mix the forms of be, do and have with the modal
     * verbs, so their order carries no grammatical grouping.
     */
    public final String auxiliary_modals = "am\n are\n be\n been\n being\n can\n could\n did\n do\n does\n done\n had\n has\n have\n is\n may\n might\n must\n shall\n should\n was\n were\n will\n would";
    public final String action_motion_1 = "add\n allow\n appear\n arrive\n ask\n become\n begin\n break\n bring\n build\n buy\n call\n carry\n catch\n cause\n change\n choose\n close\n come\n continue\n create\n cut\n decide\n describe\n develop\n die\n draw\n drive\n eat\n expect\n fall\n feel\n find\n finish\n follow\n get\n give\n go\n grow\n happen\n hear\n help\n hit\n hold\n hope\n include\n indicate\n join\n keep\n kill\n lead\n learn\n leave\n let\n live\n look\n lose\n make\n mean\n meet\n move\n need\n offer\n open\n pass\n pay\n pick\n play\n provide\n pull\n push\n put\n raise\n reach\n read\n receive\n remain\n remember\n report\n require\n return\n run\n say\n see\n seek\n sell\n send\n serve\n set\n show\n sit\n speak\n spend\n stand\n start\n stay\n stop\n suggest\n take\n talk\n teach\n tell\n thank\n think\n throw\n try\n turn\n understand\n use\n wait\n walk\n want\n watch\n win\n write";
    public final String adjectives_quality = "able\n bad\n best\n better\n certain\n clear\n common\n difficult\n easy\n free\n full\n general\n good\n great\n hard\n important\n interesting\n large\n likely\n local\n long\n major\n national\n necessary\n new\n old\n particular\n political\n possible\n public\n real\n recent\n right\n serious\n significant\n similar\n simple\n small\n social\n special\n strong\n sure\n true\n whole\n wrong\n young";
    public final String adjectives_sensory_physical = "black\n blue\n bright\n brown\n cold\n dark\n deep\n dry\n fast\n fresh\n gold\n green\n grey\n heavy\n high\n hot\n light\n loud\n low\n modern\n natural\n near\n poor\n pretty\n quiet\n red\n rich\n rough\n round\n sharp\n short\n slow\n smooth\n soft\n square\n straight\n strong\n sweet\n tall\n thick\n thin\n warm\n weak\n wet\n white\n wide\n yellow";
    public final String adjectives_state_of_being = "afraid\n alone\n angry\n beautiful\n boring\n brave\n busy\n careful\n cheap\n clean\n clever\n dangerous\n dead\n dirty\n expensive\n famous\n friendly\n happy\n healthy\n hungry\n lucky\n nice\n polite\n proud\n rare\n rude\n sad\n safe\n sick\n sorry\n strange\n stupid\n ugly\n useful\n usual";
    public final String nouns_family_people = "adult\n baby\n boy\n brother\n child\n citizen\n community\n daughter\n family\n father\n friend\n girl\n guy\n human\n husband\n kid\n leader\n man\n member\n mother\n parent\n person\n people\n player\n president\n sister\n son\n student\n teacher\n team\n victim\n wife\n woman\n worker";
    public final String nouns_politics_work = "agency\n administration\n agreement\n area\n authority\n bank\n bill\n business\n campaign\n candidate\n capital\n career\n case\n city\n class\n college\n company\n congress\n control\n country\n court\n crime\n culture\n data\n decision\n democrat\n department\n development\n director\n economy\n education\n effort\n election\n employee\n employer\n energy\n environment\n executive\n factory\n federal\n field\n firm\n fund\n goal\n government\n health\n history\n industry\n information\n institution\n interest\n investment\n issue\n job\n law\n lawyer\n level\n management\n manager\n market\n media\n military\n money\n nation\n news\n office\n officer\n operation\n organization\n party\n plan\n police\n policy\n power\n process\n product\n program\n project\n property\n rate\n record\n region\n relationship\n research\n resource\n result\n role\n rule\n school\n science\n security\n service\n site\n society\n staff\n state\n strategy\n system\n tax\n technology\n trade\n union\n unit\n university\n value\n war";
    public final String nouns_time = "afternoon\n age\n century\n day\n decade\n evening\n future\n history\n hour\n minute\n moment\n month\n morning\n night\n past\n period\n season\n second\n time\n today\n tomorrow\n week\n year\n yesterday";
    public final String nouns_nature_space = "air\n animal\n blood\n body\n earth\n environment\n fire\n flower\n food\n forest\n garden\n glass\n ground\n hair\n hand\n head\n island\n lake\n land\n light\n mountain\n moon\n nature\n ocean\n oil\n plant\n rain\n river\n rock\n sea\n sky\n space\n star\n stone\n sun\n surface\n tree\n water\n weather\n wind\n world";
    public final String nouns_objects_places = "arm\n bag\n ball\n bed\n board\n boat\n book\n bottle\n box\n bridge\n building\n camera\n car\n card\n chair\n church\n clock\n computer\n corner\n cup\n door\n edge\n engine\n eye\n face\n film\n finger\n floor\n foot\n game\n gas\n gate\n group\n home\n hospital\n hotel\n house\n image\n instrument\n item\n key\n kitchen\n knife\n language\n letter\n line\n machine\n magazine\n map\n material\n memory\n message\n model\n mouth\n music\n name\n network\n newspaper\n note\n page\n painting\n paper\n part\n phone\n picture\n piece\n plane\n plant\n plate\n point\n radio\n road\n room\n seat\n section\n ship\n shop\n side\n sign\n skin\n song\n sound\n sport\n station\n store\n street\n stuff\n table\n television\n test\n thing\n tool\n town\n train\n trip\n tv\n unit\n wall\n weapon\n window\n word\n yard";
    public final String abstract_concepts = "ability\n account\n action\n activity\n advantage\n analysis\n answer\n approach\n art\n aspect\n attention\n audience\n basis\n behavior\n belief\n benefit\n cause\n central\n challenge\n chance\n character\n choice\n collection\n communication\n comparison\n concern\n condition\n conference\n confidence\n connection\n context\n copy\n cost\n death\n debate\n degree\n design\n detail\n difference\n direction\n discussion\n disease\n distance\n dream\n effect\n example\n experience\n expert\n explanation\n fact\n factor\n failure\n fear\n feeling\n force\n form\n freedom\n function\n growth\n habit\n health\n idea\n identity\n impact\n importance\n individual\n influence\n insurance\n intelligence\n intention\n interview\n knowledge\n lack\n loss\n love\n main\n manner\n matter\n meaning\n measure\n method\n mind\n mission\n mistake\n movement\n nature\n object\n opinion\n opportunity\n option\n order\n original\n owner\n pain\n part\n partner\n passion\n patience\n peace\n performance\n personal\n physical\n piece\n plan\n pleasure\n point\n position\n practice\n pressure\n price\n private\n problem\n production\n professional\n professor\n profit\n proof\n protection\n quality\n question\n range\n reality\n reason\n relationship\n religious\n report\n research\n response\n responsibility\n rest\n risk\n scene\n score\n sense\n series\n sex\n shape\n sign\n situation\n skill\n source\n speech\n spirit\n stage\n standard\n statement\n step\n stock\n storage\n story\n structure\n style\n subject\n success\n support\n task\n theory\n thought\n threat\n total\n training\n truth\n type\n variety\n version\n view\n vision\n voice\n volume\n weight\n wish";
    public final String adverbs_miscellaneous = "actually\n again\n almost\n already\n also\n always\n away\n back\n clearly\n early\n entirely\n especially\n even\n ever\n exactly\n far\n finally\n forward\n here\n however\n instead\n just\n later\n maybe\n nearly\n never\n not\n now\n often\n only\n perhaps\n particularly\n previously\n probably\n quickly\n quite\n rather\n really\n recently\n slowly\n soon\n still\n suddenly\n then\n there\n together\n tonight\n too\n usually\n very\n well";
    /**
     * The phrases are joined by concatenation with a newline after each one except the last. This
     * gives 33 phrases with no empty trailing entry and, unlike the other groups, no space after
     * the newlines. Two phrases carry the literal token {1}. This class does no substitution, so
     * callers receive the token unchanged.
     */
    public final String common_phrases = 
            "Good morning!\n" +
            "Hello! How are you?\n" +
            "I’m fine, thank you. And you?\n" +
            "Nice to meet you.\n" +
            "Please.\n" +
            "Thank you.\n" +
            "You’re welcome.\n" +
            "Excuse me.\n" +
            "I’m sorry.\n" +
            "I don’t understand.\n" +
            "Could you repeat that, please?\n" +
            "Could you speak slowly, please?\n" +
            "How do you say it in {1}?\n" +
            "What does it mean?\n" +
            "Can you write it down?\n" +
            "I’m learning {1}.\n" +
            "My name is.\n" +
            "What is your name?\n" +
            "Where are you from?\n" +
            "I am from Poland.\n" +
            "What do you do?\n" +
            "I like coffee.\n" +
            "I don't like cheese.\n" +
            "Where is the bathroom?\n" +
            "How much is this?\n" +
            "Can you help me?\n" +
            "Yes, please.\n" +
            "No, thank you.\n" +
            "I’m looking for a good restaurant.\n" +
            "Bye!\n" +
            "See you later!\n" +
            "Have a nice day!\n" +
            "Good night!";
    /**
     * The keys are display headings. LinkedHashMap keeps the put order, so iteration yields the
     * headings in exactly the constructor's sequence, which a plain HashMap would not guarantee.
     * All headings are distinct, so no put overwrites an earlier entry, and the map ends with 25
     * entries.
     */
    private LinkedHashMap<String, String> coreMap = new LinkedHashMap<>();

    /**
     * Field initialisers run before this body, so every constant read here is already set and no
     * stored value is null. Reordering these puts changes the order callers see. A group shows up
     * in the map only if it has both a field and a put here.
     */
    public CoreA1(){
        // This is the first put, so Useful Phrases is the first heading any iteration over the map
        // returns.
        coreMap.put("Useful Phrases", common_phrases);
        coreMap.put("Personal Pronouns", personal_pronouns);
        coreMap.put("Possessive Pronouns", possessive_pronouns_1);
        coreMap.put("Possessive Pronouns Standing Alone", possessive_pronouns_2);
        coreMap.put("Reflexive Pronouns", reflexive_pronouns);
        coreMap.put("Demonstrative Pronouns", demonstrative_pronouns);
        coreMap.put("Interrogative and Relative Pronouns", interrogative_relative_pronouns);
        coreMap.put("Quantifiers", quantifiers_indefinite);
        coreMap.put("Numbers 1 to 10", numbers_1);
        coreMap.put("Numbers 11 to 20", numbers_2);
        coreMap.put("Numbers 20 and More", numbers_3);
        coreMap.put("Prepositions", perpositions);
        coreMap.put("Conjunctions", conjunctions);
        coreMap.put("Auxiliary Verbs", auxiliary_modals);
        coreMap.put("Action and Motion Verbs", action_motion_1);
        coreMap.put("Adjectives Quality", adjectives_quality);
        coreMap.put("Adjectives Sensory and Physical", adjectives_sensory_physical);
        coreMap.put("Adjectives State of Being", adjectives_state_of_being);
        coreMap.put("Nouns Family and People", nouns_family_people);
        coreMap.put("Nouns Politics and Work", nouns_politics_work);
        coreMap.put("Nouns Time", nouns_time);
        coreMap.put("Nouns Nature and Space", nouns_nature_space);
        coreMap.put("Nouns Objects and Places", nouns_objects_places);
        coreMap.put("Abstract Concepts", abstract_concepts);
        // This is the last put, so this heading is the final one in iteration order.
        coreMap.put("Adverbs and Miscellaneous", adverbs_miscellaneous);
    }

    /**
     * This returns the instance's own map, not a copy. A caller that puts or removes entries
     * changes what every later call on this object returns. The strings inside are immutable, so
     * only the set of entries can change.
     */
    public LinkedHashMap<String, String> getVocabularyMap() {
        return coreMap;
    }
}
