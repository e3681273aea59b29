/*
 * Holds the game's fixed data as parallel arrays, with no logic of its own: menu and credit texts,
 * the colors to draw them in, six slot and portrait positions, and per-opponent dialogs, time
 * limits and goals. Arrays that are meant to be read together share one index, so a text array and
 * its color array have the same length. The six opponent-indexed tables (names, portrait offsets,
 * the first six time-limit rows and challenge targets) run in the same opponent order.
 */
package unnamed;

/**
 * Final class with only static constants, so nothing here needs construction or any order of
 * calls.
 */
public final class GameConstants {
	/**
	 * 游戏介绍文本。
	 */
	public static final String[] introTexts={"游戏介绍",
		"《大长今之智斗宫廷》是一款益智类游戏。游戏中玩家操作长今同宫廷中的许多不同人物进行一个益智类的方块游戏。玩家可以通过扮演长今来体会在古代进行现代小游戏的乐趣。",
		"游戏的核心内容是在指定的时间内，消掉颜色相同的一定数目砖块，随着消掉砖块的数目越多，得分也会成几何级数上升，而不同的对手条件下，这一规则会有不同程度的变通，难度也会逐渐上升。当玩家挑战完所有的对手以后，还可以尝试一下生存模式，在生存模式下，玩家可以体会到最完整的游戏乐趣和无限增长的刺激感。"};
	/**
	 * 游戏规则文本。
	 */
	public static final String[] ruleTexts={"游戏规则",
		"游戏的核心部分是一个规则简单，但乐趣无穷的益智游戏。在一个11×11的空间中有四种颜色不同的砖块，当多于三个的同种颜色砖块相邻时，玩家只要对其中的任意一个砖块按确定键，就能够消掉这些颜色相同的砖块，然后其余的砖块会填补原先的空位，并随机出现新的砖块。",
		"游戏过程中是有时间限制的，当剩余时间为零时，则游戏结束。玩家必须不断补充剩余的时间，而这种补充的方法就是消掉规定数量以上的砖块。而补充时间所需的砖块随着游戏的进行，会不断增多。因此游戏难度会不断上升。"};	
	/**
	 * 游戏操作说明文本。
	 */
	public static final String[] operationHints={"操作说明",
		"[上/2]上移","[下/8]下移","[左/4]左移","[右/6]右移","[确认/5]选中","左软键 确定","右软键 返回"};
	
	/**
	 * Colors for introTexts, one per line by index; index 0 is the title line, so it gets the
	 * orange highlight and the body lines get white.
	 */
	public static final int[] introColors={0xff8800, 0xffffff, 0xffffff};
	
	/**
	 * One color for each of the three ruleTexts lines: the orange title, then two white
	 * paragraphs.
	 */
	public static final int [] ruleColors={0xff8800, 0xffffff, 0xffffff,};
	
	/**
	 * Eight colors for the eight operationHints entries; only the title at index 0 is orange.
	 */
	public static final int [] operationHintColors={
		0xff8800, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};

	/**
	 * Labels and values alternate after the two name lines, which is what companyInfoColors
	 * depends on.
	 */
	public static final String[] companyInfo={"示例软件","科技有限公司","网址","www.gamesoft.example","客服电话及邮箱","000-00000000","service@gamesoft.example"};
	
	/**
	 * Orange marks the two label entries at indices 2 and 4, and white marks every other entry,
	 * for the seven companyInfo strings.
	 */
	public static final int[] companyInfoColors={0xffffff,0xffffff,0xff8800,0xffffff,0xff8800,0xffffff,0xffffff};
	
	/**
	 * 游戏制作者信息。
	 */
	public static final String[] creditsTexts={
		"EXAMPLE 荣誉出品", "www.studio.example",
		"制作群",
		"制作人：  张三",
		"产品经理：张三",
		"项目经理：李四",
		"执行策划：王五",
		"程序：赵六",
		"美术：孙七",
		"测试：周八，吴九",
		"     郑十，钱十一",
	};	

	/**
	 * Eleven colors for the eleven creditsTexts lines; only index 2, the heading line, is orange.
	 */
	public static final int[] creditsColors={0xffffff,0xffffff,0xff8800,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,};

	/**
	 * Six x,y pairs, one per opponent in opponentNames order.
	 */
	public static final int[][] slotCoords = {
		{15, 29}, {15, 81},
		{64, 107},
		{112, 80}, {112, 29},
		{64, 4},
	};

	/**
	 * Six x,y points in the same slot order as slotCoords.
	 */
	public static final int[][] slotCoordsToNext={
		{10, 56}, {34, 98}, {93, 98}, {115, 56}, {93, 13}, {34, 13},
	};
	/**
	 * Holds the same six points as slotCoordsToNext, starting one point later.
	 */
	public static final int[][] slotCoordsToPrevious = {
		{34, 13}, {10, 56}, {34, 98},
		{93, 98}, {115, 56}, {93, 13},
	};
	/**
	 * One x,y offset per opponent, indexed like opponentNames; for example, index 5 shifts by 4
	 * and -11.
	 */
	public static final int[][] portraitOffsets = {
		{3, 0},
		{7, 0},{7, 5},
		{7, 0},{7, 5},
		{4, -11},
	};
	
	
	/**
	 * The index here selects the matching row in portraitOffsets, timeLimits and challengeTargets,
	 * and opponentTierIndexes maps each of the 18 dialogs back to it.
	 */
	public static final String[] opponentNames = {
		"闵正浩", "韩尚宫", "崔今英", 
		"崔尚宫", "姜德久", "中宗",
	};
	
	/**
	 * 和对手对战时的对话。
	 */
	public static final String[][] opponentIntroDialogs = {
		//开场对话。
		{"长今，最近宫里流行一个小游戏，你看到下面四种颜色的砖块了吗。当3块以上同种颜色的相邻时，你就可以消掉这些砖块。"+
		"而根据你消掉砖块数目的不同，我会给予不同的分数奖励。同时，游戏是有时间限定的，你必须不断的消掉规定数目以上"+
		"的砖块才能补充时间。需要消掉的砖块数在画面右下角会有显示，只要你不断的消掉砖块，该数字就会不断上升。当你的分数"+
		"达到十万，需要消掉的砖块数目达到四个时，就算你赢了，准备好了吗，开始！"},
		{"嗯，长今也会玩这个游戏了！我也来考考你吧，我的要求是你必须达到十五万的分数，同时需要消掉的砖块数目为5个，怎么样，这个条件应该不难吧？"},
		{"长今，你也会玩这个游戏？这个游戏一开始当然是比较简单了，不过要想玩得更好却不那么容易，除非你能有我这样的天分。你有信心挑战吗？这次的要求是时间比正常情况少3秒，需要消掉的砖块达到6块，分数达到十二万。有胆量的话就开始吧。"},
		{"你玩这个游戏赢过了今英？你不过是运气好一点罢了，在我这里可别想侥幸过关，让我看看你的水平如何。时间同样是比正常情况少3秒，需要消12个砖块以上每种各1次，需要消掉的砖块达到7块，分数达到二十万。没有实力是别想让我信服的。"},
		{"听说你玩这个游戏非常厉害，连我也忍不住要看看你的水准了。时间比正常情况少3秒，需要消的砖块数为9个，分数达到三十万，同时需要消13的砖块每种各1次，前面那么多挑战你都闯过来了，这一次也一定能够成功吧。"},
		{"一直都听说你是玩游戏的高手，让我来看看你是不是真的名不虚传。这是最后的挑战，需要消的砖块数为10个，分数达到四十万，同时需要消14的砖块每种各1次，如果你能挑战成功，我敢说你已经达到玩这个游戏的一流境界了。"},
		//玩家获胜时的对话。
		{"虽然只是开始，但我还是要祝贺你的进步。"},
		{"长今，你有成为高手的潜力，对自己要有信心。"},
		{"不可能，我怎么可以输给你，你怎么可能比我还厉害。"},
		{"我彻底败了，难道你已经具备如此强大的实力？"},
		{"你真是天才，我从来没有见过像你这么厉害的高手。"},
		{"你的实力是无可争议的一流水准，今后你要超越的也就只有自己了。"},
		//玩家失败时的对话。
		{"唉，只差一点就成功了，请继续努力。"},
		{"看来对于这个游戏你还不算很熟悉啊，继续努力吧！"},
		{"果然不出所料，长今你就只有这点实力！哈哈！"},
		{"果然，运气是不会一辈子眷顾你的。哈哈！"},
		{"嗯，虽然你表现得不错，但是还是不能够让我满意啊。"},
		{"嗯，果然这种难度连你这样的高手都难以完成啊！！"},
	};
	
    // 每段对话对应的对手序号。
          public static final int[][] opponentTierIndexes = 
          {
        	{0},
        	{1},
        	{2},
        	{3},
        	{4},
        	{5},
        	{0},
        	{1},
        	{2},
        	{3},
        	{4},
        	{5},
        	{0},
        	{1},
        	{2},
        	{3},
        	{4},
        	{5},
    	};
	/**
	 * Two values per row, where rows 0 to 5 follow the opponent order. Rows 2 to 5 are 3 below
	 * rows 0 and 1 in both columns (27 versus 30), which matches the 3-second reduction that the
	 * intro dialogs state.
	 */
	public static final int[][] timeLimits={
		{30,20},
		{30,20},
		{27,17},
		{27,17},
		{27,17},
		{27,17},
		{10,10},
		{30,20}
	};

	/**
	 * 和对手战斗时需要达到的目标。
	 */
	public static final int[][] challengeTargets={
		{4, 100000, 0},
		{5, 150000, 0},
		{6, 120000, 0},
		{7, 200000, 12},
		{9, 300000, 13},
		{10, 400000, 14},
	};

	/**
	 * 对手称赞玩家的对话。
	 */
	public static final String[][] opponentResultDialogs={
		{"恩，你比我想象中还要厉害啊！","呵呵，看来你对于同样的数字有偏好啊！", "哈哈，特别的消法。","太厉害了，不过你知道我为什么表扬你吗？",},
		{"哈哈，这个超出了我的要求很多了！","恩，你很喜欢这个数字啊。",  "这种玩法挺有意思的。", "长今真是高手啊！"},
		{"能达到这种程度也算不错了。","你是碰巧的吧？","我承认你的水平已经接近我了。","哼！玩得好不代表什么。"},
		{"你这样也算勉强会玩吧。",  "嗯，也许你真的有一定实力。",  "就算你比大多数人强，也别想让我认输。","你掌握了什么秘诀？还是有什么人在后面帮助你？"},
		{"不错哦，果然是有足够的水准。",  "哇，你真的好厉害。", "不得了，能看到你这样的高手是我的幸运。","你简直是天才哦，我万分佩服！"},
		{"嗯，很好，你显示了你的实力。",  "厉害！你的表现让我大开眼界。", "令人惊叹的玩法！",  "在这种难度下还能做得这样好，你是当之无愧的高手。"},	
	};
}
