/*
 * Maps emoticon text tokens to drawable resource ids through one static lookup table that is
 * filled once, when the class is first loaded. The same drawables are registered under four
 * spellings in turn: bare names, bracketed English tokens, bracketed simplified Chinese tokens and
 * bracketed traditional Chinese tokens, so text in any of these forms resolves to the same image.
 * getEmojiResId is the read path. It consults the table only for the SMALL display type and
 * returns -1 for any miss. Keys must match exactly, including brackets, spaces and case.
 */
package com.dortarex.mixin.app.emoticon.utils;

import android.support.v4.util.ArrayMap;

import com.dortarex.mixin.R;
import com.dortarex.mixin.config.EnumType;

/**
 * Holds no instance state, since every member is static. The table below is ready before any
 * static member is first used, because Java runs the static block during class initialisation.
 */
public class EmojiUtil {
    /**
     * A shared, mutable table from key text to R.drawable id, in which several keys point at one
     * id. Entries put by other code would also be seen by getEmojiResId. ArrayMap keeps entries in
     * compact arrays and finds a key by binary search over its hash, trading some lookup speed for
     * less memory than a HashMap.
     */
    public static ArrayMap<String, Integer> emojiResIds = new ArrayMap<>();
    static {
        // 表情。
        emojiResIds.put("weixiao", R.drawable.emoji_weixiao);
        // Bare keys carry no brackets, so "daxiao" resolves but "[daxiao]" does not. The bracketed
        // spellings are separate entries further down.
        emojiResIds.put("daxiao", R.drawable.emoji_daxiao);
        emojiResIds.put("se", R.drawable.emoji_se);
        emojiResIds.put("haixiu", R.drawable.emoji_haixiu);
        emojiResIds.put("deyi", R.drawable.emoji_deyi);
        emojiResIds.put("tiaopi", R.drawable.emoji_tiaopi);
        emojiResIds.put("haqian", R.drawable.emoji_haqian);

        // A blank line marks a sub-group. The groups below repeat the same drawables in the same
        // order and with the same breaks, so a row here lines up with its English, simplified and
        // traditional rows.
        emojiResIds.put("keai", R.drawable.emoji_keai);
        emojiResIds.put("hanxiao", R.drawable.emoji_hanxiao);
        emojiResIds.put("dajie", R.drawable.emoji_dajie);
        emojiResIds.put("nanguo", R.drawable.emoji_nanguo);
        emojiResIds.put("huaixiao", R.drawable.emoji_huaixiao);
        emojiResIds.put("bishi", R.drawable.emoji_bishi);
        emojiResIds.put("guzhang", R.drawable.emoji_guzhang);
        emojiResIds.put("bizui", R.drawable.emoji_bizui);
        emojiResIds.put("kelian", R.drawable.emoji_kelian);
        emojiResIds.put("tu", R.drawable.emoji_tu);
        emojiResIds.put("shui", R.drawable.emoji_shui);
        emojiResIds.put("guilian", R.drawable.emoji_guilian);
        emojiResIds.put("fendou", R.drawable.emoji_fendou);
        emojiResIds.put("qianmi", R.drawable.emoji_qianmi);
        emojiResIds.put("qinqin", R.drawable.emoji_qinqin);
        emojiResIds.put("sikao", R.drawable.emoji_sikao);
        emojiResIds.put("weiqu", R.drawable.emoji_weiqu);
        emojiResIds.put("touxiao", R.drawable.emoji_touxiao);
        emojiResIds.put("zuohengheng", R.drawable.emoji_zuohengheng);
        emojiResIds.put("youhengheng", R.drawable.emoji_youhengheng);
        emojiResIds.put("xu", R.drawable.emoji_xu);
        emojiResIds.put("liulei", R.drawable.emoji_liulei);
        emojiResIds.put("zhenjing", R.drawable.emoji_zhenjing);
        emojiResIds.put("yun", R.drawable.emoji_yun);
        emojiResIds.put("yiwen", R.drawable.emoji_yiwen);
        emojiResIds.put("xiangyao", R.drawable.emoji_xiangyao);
        emojiResIds.put("zhuakuang", R.drawable.emoji_zhuakuang);
        emojiResIds.put("heiyan", R.drawable.emoji_heiyan);
        emojiResIds.put("ganga", R.drawable.emoji_ganga);
        emojiResIds.put("fanu", R.drawable.emoji_fanu);
        emojiResIds.put("piezui", R.drawable.emoji_piezui);
        emojiResIds.put("qiaoda", R.drawable.emoji_qiaoda);
        emojiResIds.put("zaijian", R.drawable.emoji_zaijian);
        emojiResIds.put("cabiti", R.drawable.emoji_cabiti);
        emojiResIds.put("chifan", R.drawable.emoji_chifan);
        emojiResIds.put("fadai", R.drawable.emoji_fadai);
        emojiResIds.put("ganmao", R.drawable.emoji_ganmao);
        emojiResIds.put("koubi", R.drawable.emoji_koubi);
        emojiResIds.put("kun", R.drawable.emoji_kun);
        emojiResIds.put("jiong", R.drawable.emoji_jiong);
        emojiResIds.put("ciya", R.drawable.emoji_ciya);
        emojiResIds.put("daku", R.drawable.emoji_daku);
        emojiResIds.put("lenghan", R.drawable.emoji_lenghan);
        emojiResIds.put("zhadan", R.drawable.emoji_zhadan);
        emojiResIds.put("ding", R.drawable.emoji_ding);
        emojiResIds.put("baobao", R.drawable.emoji_baobao);
        // The only bare key in upper case. Lookups compare exact strings, so "ok" or "Ok" makes
        // getEmojiResId return -1.
        emojiResIds.put("OK", R.drawable.emoji_ok);
        emojiResIds.put("xin", R.drawable.emoji_xin);
        emojiResIds.put("xinsui", R.drawable.emoji_xinsui);
        emojiResIds.put("lanzuan", R.drawable.emoji_lanzuan);
        emojiResIds.put("labahua", R.drawable.emoji_labahua);
        emojiResIds.put("huangzuan", R.drawable.emoji_huangzuan);
        // Adding an emoticon means adding a put in each group below as well. A drawable registered
        // only here can be found by its bare name alone.
        emojiResIds.put("dao", R.drawable.emoji_dao);

        // 内文。
        emojiResIds.put("[smile]", R.drawable.emoji_weixiao);
        // Bracketed English tokens map back onto the drawables above: "[laugh]" gives
        // R.drawable.emoji_daxiao, the same id as "daxiao". The brackets belong to the key, so a
        // caller must look up the whole token "[laugh]", not "laugh".
        emojiResIds.put("[laugh]", R.drawable.emoji_daxiao);
        emojiResIds.put("[drool]", R.drawable.emoji_se);
        emojiResIds.put("[shy]", R.drawable.emoji_haixiu);
        emojiResIds.put("[proud]", R.drawable.emoji_deyi);
        emojiResIds.put("[naughty]", R.drawable.emoji_tiaopi);
        emojiResIds.put("[yawn]", R.drawable.emoji_haqian);

        emojiResIds.put("[cute]", R.drawable.emoji_keai);
        emojiResIds.put("[simper]", R.drawable.emoji_hanxiao);
        emojiResIds.put("[loot]", R.drawable.emoji_dajie);
        emojiResIds.put("[sad]", R.drawable.emoji_nanguo);
        emojiResIds.put("[smirk]", R.drawable.emoji_huaixiao);
        emojiResIds.put("[despise]", R.drawable.emoji_bishi);
        emojiResIds.put("[applaud]", R.drawable.emoji_guzhang);
        emojiResIds.put("[shutup]", R.drawable.emoji_bizui);
        emojiResIds.put("[pitiful]", R.drawable.emoji_kelian);
        emojiResIds.put("[vomit]", R.drawable.emoji_tu);
        emojiResIds.put("[sleep]", R.drawable.emoji_shui);
        emojiResIds.put("[grimace]", R.drawable.emoji_guilian);
        emojiResIds.put("[struggle]", R.drawable.emoji_fendou);
        emojiResIds.put("[avaricious]", R.drawable.emoji_qianmi);
        emojiResIds.put("[kiss]", R.drawable.emoji_qinqin);
        emojiResIds.put("[think]", R.drawable.emoji_sikao);
        emojiResIds.put("[wronged]", R.drawable.emoji_weiqu);
        emojiResIds.put("[titter]", R.drawable.emoji_touxiao);
        // The space and the trailing L or R are part of these keys. "[humph L]" and "[humph R]"
        // give the two different drawables emoji_zuohengheng and emoji_youhengheng, while
        // "[humphL]" finds nothing.
        emojiResIds.put("[humph L]", R.drawable.emoji_zuohengheng);
        emojiResIds.put("[humph R]", R.drawable.emoji_youhengheng);
        emojiResIds.put("[shhh]", R.drawable.emoji_xu);
        emojiResIds.put("[weep]", R.drawable.emoji_liulei);
        emojiResIds.put("[shock]", R.drawable.emoji_zhenjing);
        emojiResIds.put("[dizzy]", R.drawable.emoji_yun);
        emojiResIds.put("[why]", R.drawable.emoji_yiwen);
        emojiResIds.put("[eager]", R.drawable.emoji_xiangyao);
        emojiResIds.put("[crazy]", R.drawable.emoji_zhuakuang);
        emojiResIds.put("[helpless]", R.drawable.emoji_heiyan);
        emojiResIds.put("[awkward]", R.drawable.emoji_ganga);
        emojiResIds.put("[angry]", R.drawable.emoji_fanu);
        emojiResIds.put("[discontent]", R.drawable.emoji_piezui);
        emojiResIds.put("[smash]", R.drawable.emoji_qiaoda);

        emojiResIds.put("[bye]", R.drawable.emoji_zaijian);
        // Multi-word tokens such as "[blow nose]" and "[pick nose]" keep a single space inside the
        // brackets, and only that exact spacing matches.
        emojiResIds.put("[blow nose]", R.drawable.emoji_cabiti);
        emojiResIds.put("[eat]", R.drawable.emoji_chifan);
        emojiResIds.put("[muzzy]", R.drawable.emoji_fadai);
        emojiResIds.put("[cold]", R.drawable.emoji_ganmao);
        emojiResIds.put("[pick nose]", R.drawable.emoji_koubi);
        emojiResIds.put("[sleepy]", R.drawable.emoji_kun);

        emojiResIds.put("[embarrassed]", R.drawable.emoji_jiong);
        emojiResIds.put("[grin]", R.drawable.emoji_ciya);
        emojiResIds.put("[cry]", R.drawable.emoji_daku);
        emojiResIds.put("[frightened]", R.drawable.emoji_lenghan);
        emojiResIds.put("[bomb]", R.drawable.emoji_zhadan);
        emojiResIds.put("[support]", R.drawable.emoji_ding);
        emojiResIds.put("[hug]", R.drawable.emoji_baobao);

        // First of three puts for "[OK]". The simplified and traditional groups put the same key
        // again with the same id, so the table keeps one "[OK]" entry pointing at
        // R.drawable.emoji_ok.
        emojiResIds.put("[OK]", R.drawable.emoji_ok);
        emojiResIds.put("[love]", R.drawable.emoji_xin);
        emojiResIds.put("[heartbroken]", R.drawable.emoji_xinsui);
        emojiResIds.put("[blue diamond]", R.drawable.emoji_lanzuan);
        emojiResIds.put("[petunia]", R.drawable.emoji_labahua);
        emojiResIds.put("[yellow diamond]", R.drawable.emoji_huangzuan);
        emojiResIds.put("[knife]", R.drawable.emoji_dao);


        // 内文中文描述。
        emojiResIds.put("[微笑]", R.drawable.emoji_weixiao);
        // Simplified Chinese tokens follow in the same order. Some are a single character, such as
        // "[色]" or "[吐]", and they still need their brackets to match.
        emojiResIds.put("[大笑]", R.drawable.emoji_daxiao);
        emojiResIds.put("[色]", R.drawable.emoji_se);
        emojiResIds.put("[害羞]", R.drawable.emoji_haixiu);
        emojiResIds.put("[得意]", R.drawable.emoji_deyi);
        emojiResIds.put("[调皮]", R.drawable.emoji_tiaopi);
        emojiResIds.put("[哈欠]", R.drawable.emoji_haqian);

        emojiResIds.put("[可爱]", R.drawable.emoji_keai);
        emojiResIds.put("[憨笑]", R.drawable.emoji_hanxiao);
        emojiResIds.put("[打劫]", R.drawable.emoji_dajie);
        emojiResIds.put("[难过]", R.drawable.emoji_nanguo);
        emojiResIds.put("[坏笑]", R.drawable.emoji_huaixiao);
        emojiResIds.put("[鄙视]", R.drawable.emoji_bishi);
        emojiResIds.put("[鼓掌]", R.drawable.emoji_guzhang);
        emojiResIds.put("[闭嘴]", R.drawable.emoji_bizui);
        emojiResIds.put("[可怜]", R.drawable.emoji_kelian);
        emojiResIds.put("[吐]", R.drawable.emoji_tu);
        emojiResIds.put("[睡]", R.drawable.emoji_shui);
        emojiResIds.put("[鬼脸]", R.drawable.emoji_guilian);
        emojiResIds.put("[奋斗]", R.drawable.emoji_fendou);
        emojiResIds.put("[钱迷]", R.drawable.emoji_qianmi);
        emojiResIds.put("[亲亲]", R.drawable.emoji_qinqin);
        emojiResIds.put("[思考]", R.drawable.emoji_sikao);
        emojiResIds.put("[委屈]", R.drawable.emoji_weiqu);
        emojiResIds.put("[偷笑]", R.drawable.emoji_touxiao);
        emojiResIds.put("[左哼哼]", R.drawable.emoji_zuohengheng);
        emojiResIds.put("[右哼哼]", R.drawable.emoji_youhengheng);
        emojiResIds.put("[嘘]", R.drawable.emoji_xu);
        emojiResIds.put("[流泪]", R.drawable.emoji_liulei);
        emojiResIds.put("[震惊]", R.drawable.emoji_zhenjing);
        emojiResIds.put("[晕]", R.drawable.emoji_yun);
        emojiResIds.put("[疑问]", R.drawable.emoji_yiwen);
        emojiResIds.put("[想要]", R.drawable.emoji_xiangyao);
        emojiResIds.put("[抓狂]", R.drawable.emoji_zhuakuang);
        emojiResIds.put("[黑眼]", R.drawable.emoji_heiyan);
        emojiResIds.put("[尴尬]", R.drawable.emoji_ganga);
        emojiResIds.put("[发怒]", R.drawable.emoji_fanu);
        emojiResIds.put("[撇嘴]", R.drawable.emoji_piezui);
        emojiResIds.put("[敲打]", R.drawable.emoji_qiaoda);

        emojiResIds.put("[再见]", R.drawable.emoji_zaijian);
        emojiResIds.put("[擦鼻涕]", R.drawable.emoji_cabiti);
        emojiResIds.put("[吃饭]", R.drawable.emoji_chifan);
        emojiResIds.put("[发呆]", R.drawable.emoji_fadai);
        emojiResIds.put("[感冒]", R.drawable.emoji_ganmao);
        emojiResIds.put("[抠鼻]", R.drawable.emoji_koubi);
        emojiResIds.put("[困]", R.drawable.emoji_kun);

        emojiResIds.put("[囧]", R.drawable.emoji_jiong);
        emojiResIds.put("[呲牙]", R.drawable.emoji_ciya);
        emojiResIds.put("[大哭]", R.drawable.emoji_daku);
        emojiResIds.put("[冷汗]", R.drawable.emoji_lenghan);
        emojiResIds.put("[炸弹]", R.drawable.emoji_zhadan);
        emojiResIds.put("[顶]", R.drawable.emoji_ding);
        emojiResIds.put("[抱抱]", R.drawable.emoji_baobao);

        // A put on a key that already exists replaces its value and adds no second entry, so this
        // repeat of "[OK]" leaves the table as it was.
        emojiResIds.put("[OK]", R.drawable.emoji_ok);
        emojiResIds.put("[心]", R.drawable.emoji_xin);
        emojiResIds.put("[心碎]", R.drawable.emoji_xinsui);
        emojiResIds.put("[蓝钻]", R.drawable.emoji_lanzuan);
        emojiResIds.put("[喇叭花]", R.drawable.emoji_labahua);
        emojiResIds.put("[黄钻]", R.drawable.emoji_huangzuan);
        emojiResIds.put("[刀]", R.drawable.emoji_dao);


        // 聊天內文繁体中文描述。
        emojiResIds.put("[微笑]", R.drawable.emoji_weixiao);
        // Traditional Chinese tokens. Where a token is written the same in both scripts, such as
        // "[大笑]", the put only replaces an entry with the same id, so only tokens whose characters
        // differ add new keys.
        emojiResIds.put("[大笑]", R.drawable.emoji_daxiao);
        emojiResIds.put("[色]", R.drawable.emoji_se);
        emojiResIds.put("[害羞]", R.drawable.emoji_haixiu);
        emojiResIds.put("[得意]", R.drawable.emoji_deyi);
        // "[調皮]" differs from the simplified "[调皮]", so it adds a second key, and both return
        // R.drawable.emoji_tiaopi.
        emojiResIds.put("[調皮]", R.drawable.emoji_tiaopi);
        emojiResIds.put("[哈欠]", R.drawable.emoji_haqian);

        emojiResIds.put("[可愛]", R.drawable.emoji_keai);
        emojiResIds.put("[憨笑]", R.drawable.emoji_hanxiao);
        emojiResIds.put("[打劫]", R.drawable.emoji_dajie);
        emojiResIds.put("[難過]", R.drawable.emoji_nanguo);
        emojiResIds.put("[壞笑]", R.drawable.emoji_huaixiao);
        emojiResIds.put("[鄙視]", R.drawable.emoji_bishi);
        emojiResIds.put("[鼓掌]", R.drawable.emoji_guzhang);
        emojiResIds.put("[閉嘴]", R.drawable.emoji_bizui);
        emojiResIds.put("[可憐]", R.drawable.emoji_kelian);
        emojiResIds.put("[吐]", R.drawable.emoji_tu);
        emojiResIds.put("[睡]", R.drawable.emoji_shui);
        emojiResIds.put("[鬼臉]", R.drawable.emoji_guilian);
        emojiResIds.put("[奮鬥]", R.drawable.emoji_fendou);
        emojiResIds.put("[錢迷]", R.drawable.emoji_qianmi);
        emojiResIds.put("[親親]", R.drawable.emoji_qinqin);
        emojiResIds.put("[思考]", R.drawable.emoji_sikao);
        emojiResIds.put("[委屈]", R.drawable.emoji_weiqu);
        emojiResIds.put("[偷笑]", R.drawable.emoji_touxiao);
        emojiResIds.put("[左哼哼]", R.drawable.emoji_zuohengheng);
        emojiResIds.put("[右哼哼]", R.drawable.emoji_youhengheng);
        emojiResIds.put("[嘘]", R.drawable.emoji_xu);
        emojiResIds.put("[流淚]", R.drawable.emoji_liulei);
        emojiResIds.put("[震驚]", R.drawable.emoji_zhenjing);
        emojiResIds.put("[暈]", R.drawable.emoji_yun);
        emojiResIds.put("[疑問]", R.drawable.emoji_yiwen);
        emojiResIds.put("[想要]", R.drawable.emoji_xiangyao);
        emojiResIds.put("[抓狂]", R.drawable.emoji_zhuakuang);
        emojiResIds.put("[黑眼]", R.drawable.emoji_heiyan);
        // This key uses the same characters as the simplified group, so it leaves the table
        // unchanged. The same holds for "[吃饭]", "[抠鼻]", "[炸弹]" and "[顶]" below.
        emojiResIds.put("[尴尬]", R.drawable.emoji_ganga);
        emojiResIds.put("[發怒]", R.drawable.emoji_fanu);
        emojiResIds.put("[撇嘴]", R.drawable.emoji_piezui);
        emojiResIds.put("[敲打]", R.drawable.emoji_qiaoda);

        emojiResIds.put("[再見]", R.drawable.emoji_zaijian);
        emojiResIds.put("[擦鼻涕]", R.drawable.emoji_cabiti);
        emojiResIds.put("[吃饭]", R.drawable.emoji_chifan);
        emojiResIds.put("[發呆]", R.drawable.emoji_fadai);
        emojiResIds.put("[感冒]", R.drawable.emoji_ganmao);
        emojiResIds.put("[抠鼻]", R.drawable.emoji_koubi);
        emojiResIds.put("[困]", R.drawable.emoji_kun);

        emojiResIds.put("[囧]", R.drawable.emoji_jiong);
        emojiResIds.put("[呲牙]", R.drawable.emoji_ciya);
        emojiResIds.put("[大哭]", R.drawable.emoji_daku);
        emojiResIds.put("[冷汗]", R.drawable.emoji_lenghan);
        emojiResIds.put("[炸弹]", R.drawable.emoji_zhadan);
        emojiResIds.put("[顶]", R.drawable.emoji_ding);
        emojiResIds.put("[抱抱]", R.drawable.emoji_baobao);

        emojiResIds.put("[OK]", R.drawable.emoji_ok);
        emojiResIds.put("[心]", R.drawable.emoji_xin);
        emojiResIds.put("[心碎]", R.drawable.emoji_xinsui);
        // "[藍鑽]" and "[黃鑽]" are new keys beside the simplified "[蓝钻]" and "[黄钻]", and each pair
        // shares one drawable.
        emojiResIds.put("[藍鑽]", R.drawable.emoji_lanzuan);
        emojiResIds.put("[喇叭花]", R.drawable.emoji_labahua);
        emojiResIds.put("[黃鑽]", R.drawable.emoji_huangzuan);
        emojiResIds.put("[刀]", R.drawable.emoji_dao);
    }

    /**
     * Resolves a token to a drawable id for the given display type. The table is consulted only
     * when showType equals EnumType.DisPlayContentType.SMALL.code. For that type "[smile]" returns
     * R.drawable.emoji_weixiao, while "[smiley]", or "[smile]" under any other showType, returns
     * -1. The key is used as given, with no trimming or case folding.
     */
    public static int getEmojiResId(int showType, String key){
        // Stays null unless the SMALL branch finds a key, so both a different display type and a
        // missing key end at the -1 below.
        Integer resIdInteger = null;
        if(EnumType.DisPlayContentType.SMALL.code == showType) {
            // ArrayMap.get gives null for any key not put above, and the next line turns that null
            // into -1.
            resIdInteger = emojiResIds.get(key);
        }
        // -1 is the not-found signal. Unboxing happens only after the null check, so a miss never
        // throws here.
        return resIdInteger == null ? -1: resIdInteger.intValue();
    }
}
