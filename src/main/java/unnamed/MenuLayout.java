package unnamed;

import core.MainCanvas;

/**
 * 選項選單的版面: 貼齊畫面底部的一組項目
 */
public final class MenuLayout
{
	public MenuItem[] items;
	/** 0 依畫面定位, 其他依區塊頂端定位 */
	public byte orientation;

	/**
	 * 只有一種版面 (預設的 26): 一個三列、每列 31 像素、與畫面同寬的選項清單
	 * @param id 版面編號
	 */
	public static MenuLayout load(int id)
	{
		MenuItem list = new MenuItem();
		list.kind = 2;
		// 選中框畫在 x+44 起 200 寬: 與置中的選項同一中心
		list.x = MainCanvas.screenWidth / 2 - 144;
		list.width = MainCanvas.screenWidth;
		list.height = 93;
		list.color = 0x2d4020;
		MenuLayout layout = new MenuLayout();
		layout.items = new MenuItem[] {list};
		layout.orientation = 1;
		return layout;
	}

	/**
	 * 區塊頂端: 各項高度相加後貼齊畫面底部，留 17 像素
	 */
	public int computeTop(int screenHeight)
	{
		int h = 0;
		for (int i = 0; i < this.items.length; i++)
		{
			h += this.items[i].y + this.items[i].height;
		}
		return screenHeight - h - 17;
	}
}
