/*
 * Holds the game's fixed display text and three helpers that draw the command title, the date or a
 * one-line message at fixed screen positions. Several arrays leave entry 0 blank so that ids
 * starting at 1 index them directly. The static block builds the remaining tables when the class
 * loads. The helpers change the Graphics font and, except drawDate, its color, and never restore
 * either.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameStrings {
    public static String message = "";

    /**
     * Blank entry 0 plus 36 names lets a city id from 1 to 36 index its name directly.
     */
    public static final String[] cityNames = {"", "敦煌", "云南", "凉州", "成都", "天水", "下弁", "建宁", "江州", "汉中", "长安", "上庸", "武陵", "洛阳", "荆州", "江陵", "桂阳", "并州", "长沙", "陈留", "冀州", "江夏", "幽州", "豫州", "豫章", "兖州", "淮南", "庐江", "渤海", "辽东", "徐州", "扬州", "青州", "山越", "广陵", "会稽", "\u8351\u5dde"};
    public static final String[] categoryNames = {"军事", "人事", "内政", "战略", "集市", "系统"};
    /**
     * Rows follow the order of categoryNames; the third row has five entries with a blank third,
     * so a command index must fit its own row.
     */
    public static final String[][] commandNames = {{"移动", "战争", "征兵", "输送"}, {"搜索", "登用", "奖赏", "任命"}, {"开垦", "劝商", "", "治水", "巡查"}, {"同盟", "离间", "招揽", "情报"}, {"金粮", "武器", "学院", "医馆"}, {"存储", "读取", "环境", "退出"}};

    public static final String[] searchResults = {"未搜索到任何东西!", "找到粮食:", "找到金子", "找到武将", "找到宝物."};

    /**
     * Rows are padded with empty strings to at least five entries; the fourth row holds eight.
     */
    public static final String[][] eventMessages;

    public static final String[] tacticNames;

    public static final String[] formationNames;

    public static final String[] unitTypeNames;

    public static final String[] seasonNames;

    public static String[] endingMessages = {" 统一了全国！", " 亡国了..."};

    public static final String[] skillNames;
    public static final String[] comboLabels;

    /**
     * Entry 0 is blank, so a zero code prints nothing.
     */
    public static final String[] battleLogMessages = {
        "", "敌方武将已战死", "我方武将已战死",
        "敌方武将已俘虏", "我方武将被俘虏", "敌方武将已撤退", "我方武将已撤退"
    };

    public static final String[] audioOptions = {"音乐", "音效", "音量"};
    public static final String[] onOffOptions = {"开启", "关闭"};
    public static final String[] levelNames = {"微", "低", "中", "高", "强"};

    static {
        String[] lordNames = {"刘备", "曹操", "袁绍", "孙坚", "董卓", "丁原"};
        eventMessages = new String[][]{
            {"末将马上出发", "无可输送城市", "一定取得胜利", "", ""},
            {"同盟成功了", "同盟失败", "", "", ""},
            {"登用成功了", "登用失败了", "忠诚度提高了!", " 誓死保卫城市", "此城市是君主所在城市"},
            {
                "城市的农业水平提高了!", "城市的经济迅猛发展!", "开垦值已达最大",
                "城市的抗灾能力提高了。", "城市的秩序更加稳定了。", "商业值已达最大",
                "抗灾能力已达最大", "人口数已达最大"
            },
            {"交换成功", "武器购买成功", "马匹", "在下的智力得到了提高", "体力恢复了"},
            {"离间失败了", "离间成功了", "招揽失败了", "招揽成功了", "破坏"}
        };

        tacticNames = new String[]{
            "火计", "陷阱", "虚兵", "要击", "乱水", "火箭", "共杀", "伪击转杀",
            "笼络", "落石", "连环", "十面埋伏", "水攻", "连弩", "劫火", "奇门遁甲"
        };

        formationNames = new String[]{"前进", "待机", "撤退", "包围", "计策"};

        String[] weaponTypes = {"剑类", "刀类", "矛类", "防具"};

        unitTypeNames = new String[]{"", "平军", "水军", "山军"};
        seasonNames = new String[]{"春", "夏", "秋", "冬"};

        skillNames = new String[]{
            "咒缚 3", "挑战 5", "连弩 7", "呐喊 8", "火矢 10", "爆炎 12"
        };

        comboLabels = new String[]{" ", "咒", " ", "弩", "士", "火"};
    }

    /**
     * Draws the command name in bold small proportional type and the highlight color at x 13, then
     * the category name in plain white at x 60 on the same line.
     */
    public static final void drawCommandName(Graphics graphics, byte category, byte command) {
        graphics.setFont(Font.getFont(64, 1, 8));
        graphics.setColor(16275794);
        graphics.drawString(commandNames[category][command], 13, 4, 20);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16777215);
        graphics.drawString(GameStrings.categoryNames[category], 60, 4, 20);
    }

    /**
     * Season is (month - 1) / 3, so months 1–3 give 0 and 10–12 give 3; month 8 gives 7 / 3 = 2. A
     * month outside 1..12 would index past seasonNames. Color is not set, so the caller's current
     * color is used.
     */
    public static final void drawDate(Graphics graphics) {
        int season = (GameData.month - 1) / 3;
        graphics.setFont(Font.getFont(64, 1, 8));
        graphics.drawString(String.valueOf(GameData.year) + " 年 " + String.valueOf(GameData.month) + " 月 " + seasonNames[season], 9, 4, 20);
    }

    /**
     * Anchor 17 (TOP|HCENTER) centers the text on x 88 at y 192, the line that ConscriptCanvas
     * also uses for its footer.
     */
    public static final void drawMessage(Graphics graphics, String text) {
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.drawString(text, 88, 192, 17);
    }
}
