package app.screen;
import core.Game;
import input.TouchArea;
import kairo.android.ui.Graphics;
import kairo.android.ui.RichText;
import kairo.android.util.StringUtil;
import model.BuildingType;

public final class FacilityPanel extends BasePanel
{
    public int state; // 当前页面状态

    private Game game;
    public BuildingType building;
    public int selection = -1;
    public int subSelection = -1;
    private int selected; // 当前选中的路线地点下标
    private int baseX;
    private String title; // 当前的题目
    private String[] itemLabels; // 当前的各个选项 (由\t分开)
    private int cursor;
    private int[][] cells; // 每段为 { 起始格子, 1 }
    private int tick; // 记录当前已经历的游戏循环步数

    /**
     * Grows cells by one entry on each call, copying the existing segments. A null array is
     * treated as empty.
     */
    private void addSegment(int startCell, int count)
    {
        if (cells == null)
        {
            cells = new int[0][];
        }
        int[][] newCells = new int[cells.length + 1][];
        if (cells.length > 0)
        {
            System.arraycopy(cells, 0, newCells, 0, cells.length);
        }
        int[] segment = new int[] { startCell, 1 };
        newCells[newCells.length - 1] = segment;
        cells = newCells;
    }

    private void drawPlan(Graphics canvas)
    {
        // State 37 only shows the plan. State 38 also draws the selection and registers touch
        // areas for changing it.
        if (state == 37 || state == 38)
        {
            String title = state == 38
                    ? (game.activeSlot.values[1] == 3 ? "游览计划变更(上半期)" : "游览计划变更(下半期)")
                    : "游览计划";
            int[] layout = measureText(canvas, 218, 202, title, 8, 8, 21, 80, 4);
            int period = game.activeSlot.values[48];
            int mapX = layout[9] + 2;
            int mapY = layout[6];
            int mapW = layout[7] - layout[9];
            // Clips to the map so scrolling and bouncing sprites do not spill outside it. The clip
            // is reset before the frame is drawn.
            canvas.setClip(layout[9], layout[6], mapW, 67.0F);
            game.mapSprites.draw(canvas, mapX, mapY, 1, 0);
            game.mapSprites.draw(canvas, mapX + 38, mapY + 8, 6, 0);
            game.mapSprites.draw(canvas, mapX + 120, mapY + 4, 6, 1);
            game.mapSprites.draw(canvas, mapX + 170, mapY + 10, 6, 2);
            // The angle steps 12 degrees per tick, so one cycle takes 30 ticks.
            int wave = Game.wave(tick * 12 % 360, 2);
            int stride = mapW / game.slots.length;
            for (int slotIndex = 0; slotIndex < game.slots.length; slotIndex++)
            {
                int itemIndex = game.slots[slotIndex];
                int centerX = stride / 2 + mapX + stride * slotIndex;
                int centerY = mapY + 67 - 6;
                if (itemIndex != -1)
                {
                    game.mapSprites.draw(canvas, centerX, centerY + wave - 3, 4, game.items[itemIndex].id);
                }
                if (slotIndex != 0)
                {
                    game.uiSprites.draw(canvas, centerX - stride / 2, centerY - 18, 107);
                }
            }
            // 0..10 repeating every 11 ticks. Drawing at scroll - 11 makes the strip loop
            // seamlessly.
            int scroll = tick % 11;
            game.mapSprites.draw(canvas, mapX + scroll - 11, mapY + 67 - 1, 2, 0);

            boolean boldPeriod = period % 2 == 1;
            int scrollPos;
            int countdownRemain;
            if (boldPeriod)
            {
                // 以出发时刻为起点, 计算本区段的总时长与已经过的时间 (跨越零点时加一天)
                int departTime = game.activeSlot.values[52];
                // Going by the comment above, 86400 is one day. A departure before 57600 is moved
                // to the next day. For a departure at 72000 the section length is 86400 - 72000 +
                // 18000 = 32400.
                int countdownEnd = departTime < 57600 ? departTime + 86400 : departTime;
                countdownRemain = 86400 - countdownEnd + 18000;
                int now = game.currentTime();
                // If the current time is earlier than the departure, it has passed midnight, so a
                // day is added. With departure 72000 and now 3600: 90000 - 72000 = 18000 elapsed.
                scrollPos = (now < game.activeSlot.values[52] ? now + 86400 : now) - game.activeSlot.values[52];
            }
            else
            {
                scrollPos = 0;
                countdownRemain = 0;
            }
            int bounce = Game.wave(tick * 8 % 360, 2);
            if (bounce > 0)
            {
                // Only the positive half of the wave is halved, so the bob is uneven in its two
                // directions.
                bounce /= 2;
            }
            // Two period values share each stage. An even value means the marker rests on the
            // slot; an odd value means it is travelling to the next slot.
            int currentStage = period / 2;
            if (boldPeriod)
            {
                // The marker moves from this stage's slot toward the next one in proportion to
                // elapsed time. With the figures above it is 18000/32400 of a stride past the
                // slot. The multiply comes before the divide so the fraction is not truncated to
                // zero.
                int markerX = stride / 2 + mapX + currentStage * stride + scrollPos * stride / countdownRemain;
                game.mapSprites.draw(canvas, markerX, mapY + 67 + bounce, 3, 0);
                if (currentStage == game.slots.length - 1)
                {
                    // From the last stage a second marker slides in from one stride left of slot
                    // 0. The marker appears to wrap around to the start.
                    game.mapSprites.draw(canvas, mapX - stride / 2 + scrollPos * stride / countdownRemain, mapY + 67 + bounce, 3, 0);
                }
            }
            else
            {
                int markerX = stride / 2 + mapX + currentStage * stride;
                game.mapSprites.draw(canvas, markerX, mapY + 67 + bounce, 3, 0);
            }
            int runX = mapX + -(tick % 11);
            game.mapSprites.draw(canvas, runX, mapY - 1 + 67 + 7, 2, 1);

            canvas.resetClip();
            canvas.setColor(Graphics.rgb(153, 217, 249));
            canvas.fillRect(layout[9], layout[6] - 2, layout[7] - layout[9] - 1, 70.0F);
            canvas.setColor(Graphics.rgb(133, 207, 242));
            canvas.fillRect(layout[9] + 1, layout[6] - 2 + 1, layout[7] - layout[9] - 3, 68.0F);
            game.uiSprites.draw(canvas, layout[9], layout[6] - 2, 3, 4);
            game.uiSprites.draw(canvas, layout[7], layout[6] - 2, 3, 5);
            game.uiSprites.draw(canvas, layout[7], layout[6] - 2 + 67 + 4, 3, 6);
            game.uiSprites.draw(canvas, layout[9], layout[6] - 2 + 67 + 4, 3, 7);
            int portraitY = layout[6] + 67 + 8;
            for (int slotIndex = 0; slotIndex < game.slots.length; slotIndex++)
            {
                int[] slotBox = game.cellRange(layout[9] + 2, layout[7] - 2, 0, slotIndex, game.slots.length);
                int itemIndex = game.slots[slotIndex];
                int portraitX = slotBox[0] + (slotBox[1] - slotBox[0]) / 2;
                game.uiSprites.draw(canvas, portraitX, portraitY, 105, slotIndex == 0 ? 0 : 1);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                if (itemIndex != -1)
                {
                    canvas.drawString(game.items[itemIndex].name, portraitX, portraitY + 19, 2);
                }
                if (state == 38 && slotIndex == selected)
                {
                    game.uiSprites.draw(canvas, portraitX, portraitY, 106);
                }
                if (state == 38)
                {
                    int[] polyRegion = game.uiSprites.frames[105].bounds(slotIndex == 0 ? 0 : 1, 0);
                    // The touch area is padded by 15 on every side. The slot index is carried in
                    // the low bits of the 0x20000 id.
                    TouchArea.register(canvas, 3, polyRegion[6] + portraitX - 15, polyRegion[7] + portraitY - 15, polyRegion[4] + 30, polyRegion[5] + 30, 0x20000 | slotIndex);
                }
            }
            if (state == 38)
            {
                int[] selectRegion = game.cellRange(layout[9] + 2, layout[7] - 2, 0, selected, game.slots.length);
                game.uiSprites.draw(canvas, selectRegion[0] + (selectRegion[1] - selectRegion[0]) / 2 + 32, portraitY + 22, 0);
            }

            int hintY = layout[8] - 5 - 16 - 16;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            String hintText = "";
            if (game.slots[0] == -1)
            {
                hintText = "<po=cm>开始地点未设置</co>";
            }
            else if (game.slots[1] == -1 && game.slots[game.slots.length - 1] == -1)
            {
                // Only reported when both the second slot and the last slot are empty.
                hintText = "<po=cm>观光地点未设置</co>";
            }
            else if (game.slots.length == 2)
            {
                hintText = parse("承载<co=3c64c8><0></co>的住民去<co=3c64c8><1></co>游玩的路线", game.items[game.slots[0]].name + "\t<co=3c64c8>" + game.items[game.slots[1]].name);
            }
            else if (game.slots.length > 2)
            {
                hintText = parse("承载<co=3c64c8><0></co>的住民去<co=3c64c8><1></co>和<co=3c64c8><2></co>游玩的路线", game.items[game.slots[0]].name + "\t" + game.items[game.slots[1]].name + "\t" + game.items[game.slots[2]].name);
            }
            RichText.draw(canvas, hintText, layout[9] + 10, hintY, layout[7] - layout[9] - 20, 32.0F, Graphics.rgb(30, 30, 30), 6);
            int buttonTopY = layout[8] + 4;
            if (state == 37)
            {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("在4月和10月可以变更", 120.0F, buttonTopY, 2);
            }
            else
            {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("点击变更", 120.0F, buttonTopY, 2);
            }
        }
        else
        {
            drawDefault(canvas);
        }
    }

    private void setRoute(String title, String items)
    {
        cursor = 0;
        selected = 0;
        baseX = 0;
        this.title = title;
        // An empty option list becomes a single option, so itemLabels always has at least one
        // label.
        if (items.length() == 0)
        {
            items = "了解";
        }
        itemLabels = StringUtil.split(items, "\t");
    }
}
