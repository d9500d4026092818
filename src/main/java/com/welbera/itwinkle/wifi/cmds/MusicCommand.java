/*
 * Turns timed light cues, and a random pattern mode, into short arrays written through the service
 * held by the application object. getCommand picks a cue table by style and index, finds the next
 * row whose time is within 100 of the given time, and passes that row's code to handle; an index
 * of -1 instead drives handLight through handMyMusic. handle maps each code to one ten-value
 * command, or, for SingleLight and SingleLightHasMusic items, to three-value frames paced by
 * Thread.sleep on the calling thread. mIndex and lastTableIndex keep the cue position between
 * calls, and cmdIndex rotates the lit channel across several codes. handLight's counters are
 * static, so every instance shares them.
 */
package com.welbera.itwinkle.wifi.cmds;

import android.app.Activity;
import android.util.Log;

import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.service.WiFiService;

import java.util.Random;

/**
 * The cue tables named in getCommand are not declared in this class, so they come from the two
 * implemented interfaces. getCommand reads each row as a time at index 0 and a code for handle at
 * index 1.
 */
public class MusicCommand implements IMUsicCommandCode1,IMusicCommandCode2{

    /**
     * Next row getCommand will test in the current table. It only moves forward, to just past a
     * fired row, and goes back to 0 through reset or when a different table index arrives.
     */
    private int mIndex = 0;
    /**
     * Table index that mIndex belongs to; comparing the incoming index against it is how
     * getCommand notices a table switch.
     */
    private int lastTableIndex = -1;
    int count = 0;
    boolean reduce = false;
    int musicCommandIndex = 0;
    /**
     * Time budget in ms that codes 193, 196 and 197 divide by twinkleRate to get their frame
     * counts, using once, half and eight times this value.
     */
    private int twinkleTime = 1000;//ms
    /**
     * Pause in ms between frames in the timed single-light sequences of handle, and the divisor
     * for the frame counts built from twinkleTime.
     */
    private int twinkleRate = 25;//ms

    boolean threadIsRun = false;

    /**
     * Set in the constructor; handle and handLight fetch it again from the application whenever it
     * is null before they write.
     */
    WiFiService service;
    /**
     * Channel selector in the range 0 to 2, starting at 0, shared by codes 194, 195, 200, 202, 203
     * and 225 to 234 on single-light items. Each of those codes moves it on, so interleaving them
     * changes which channel the next one lights.
     */
    int cmdIndex;

    private Activity activity;
    /**
     * Copied from the service once. SingleLight and SingleLightHasMusic route handle and
     * handMyMusic to three-value frames, and any other value to ten-value commands.
     */
    ItemType itemType;
    /**
     * Only SingleLight and SingleLightHasMusic are tested in this class; Default and HasMusic both
     * take the ten-value command path.
     */
    public enum ItemType{
        Default,HasMusic,SingleLight,SingleLightHasMusic
    }
    /**
     * Copied from the service once; picks which family of cue tables getCommand reads.
     */
    private Style style;
    /**
     * GREEN and BLUE pick a table per index, while ORANGE uses one table whatever the index.
     */
    public enum Style{
        GREEN,BLUE,ORANGE
    }


    /**
     * The activity's application must be a BApplication, or the cast throws ClassCastException.
     * itemType and style are read from the service as they are at construction and are not
     * refreshed afterwards, so a later change there needs a new instance.
     */
    public MusicCommand(Activity activity) {
        this.activity = activity;
        service = ((BApplication)this.activity.getApplication()).getService();
        itemType = service.getItemType();
        style = service.getStyle();
    }

    /**
     * Both values feed handle's frame counts: time / rate for code 193, time / 2 / rate for 196
     * and time * 8 / rate for 197. Each count is then used as a divisor in 32 % frameCount, so
     * each must come out at least 1. With the defaults 1000 and 25 they are 40, 20 and 320. rate
     * is also the sleep between frames.
     */
    public void setTwinkleRate(int time,int rate){
        this.twinkleTime = time;
        this.twinkleRate = rate;
    }

    /**
     * 根据编号获取到相应的动作组，最后调用handle进行数据处理
     * @param tableIndex
     * @param currentTime
     *           0-6
     */

    public void getCommand(int tableIndex, long currentTime){


        // A tableIndex of -1 runs one tick of the random pattern player instead. mIndex and
        // lastTableIndex are left as they were, so returning to the same table resumes at the same
        // row.
        if (tableIndex != -1) {

            // Switching to another table restarts the scan at row 0. lastTableIndex starts at -1, so
            // the first real tableIndex always resets.
            if (tableIndex != lastTableIndex) {
                mIndex = 0;
                lastTableIndex = tableIndex;
            }

            int table[][] = null;

            // Within GREEN, indexes 4 and 6 map to table07 and table05, out of numeric order. BLUE
            // maps 0 to 5 onto table09 to table14, and ORANGE uses tableHalloween for every index.
            if (style == Style.GREEN){
                switch (tableIndex) {
                    case 0:
                        table = table01;
                        break;
                    case 1:
                        table = table02;
                        break;
                    case 2:
                        table = table03;
                        break;
                    case 3:
                        table = table04;
                        break;
                    case 4:
                        table = table07;
                        break;
                    case 5:
                        table = table06;
                        break;
                    case 6:
                        table = table05;
                        break;
                }
            }
            else if (style == Style.BLUE){
                switch (tableIndex){
                    case 0:
                        table = table09;
                        break;
                    case 1:
                        table = table10;
                        break;
                    case 2:
                        table = table11;
                        break;
                    case 3:
                        table = table12;
                        break;
                    case 4:
                        table = table13;
                        break;
                    case 5:
                        table = table14;
                        break;
                }
            }
            else if (style == Style.ORANGE){
                table = tableHalloween;
            }

            // Only rows from mIndex on are tested. Once every row has fired or been passed, calls
            // send nothing until reset or a table switch sets mIndex back to 0.
            for (int i = mIndex; i < table.length; i++) {
                // The match window is inclusive on both sides: a row at 5000 fires for any
                // currentTime from 4900 to 5100.
                if (Math.abs(currentTime - table[i][0]) <= 100) {
                    // Moving mIndex past the fired row keeps it from firing again on the next call
                    // inside the same window, and it also drops any earlier rows that were
                    // skipped. Example: rows at 1000 and 5000, mIndex 0, currentTime 5000. Row 0
                    // does not match and row 1 fires, so mIndex becomes 2 and the 1000 row can no
                    // longer fire in this pass.
                    mIndex = i + 1;
                    handle(table[i][1],itemType);
                    // At most one row fires per call. A second row inside the same window is
                    // tested on the next call, and it fires then if that call's time is still
                    // within 100 of it.
                    break;
                }
            }
        } else {
            // Each call here is one tick of the random player; handLight only acts when enough
            // ticks have been counted.
            handMyMusic(itemType);
        }
    }

    /**
     * Ticks counted since the last action. These counters are static, so all MusicCommand
     * instances advance one shared player.
     */
    static int musicRunStepCount = 0;
    /**
     * Ticks needed before the next action; redrawn as 100, 120 or 140 after an action.
     */
    static int musicRunStepRef = 100;
    /**
     * Sends left for the current pattern. It is tested with a post-decrement, so 5 gives five
     * sends and then one tick that draws a new pattern.
     */
    static int continueStep = 5;
    /**
     * Current pattern number, 0 to 11 once drawn. It starts at 0, so the first pattern played is
     * pattern 0.
     */
    static int patternTap = 0;
    /**
     * Grows by one for each three-value frame built here; runStep % 3 picks the musicRunStep row.
     */
    static int runStep = 0;

    Runnable singleRun = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Each row adds 31 to exactly one of the base values 128, 192 and 64. Stepping through the
     * rows gives 159/192/64, then 128/223/64, then 128/192/95, one channel at a time.
     */
    int [][] musicRunStep = {
            {31,0,0},
            {0,31,0},
            {0,0,31}
    };

    /**
     * Called once per tick from handMyMusic. The flag is false for SingleLight and
     * SingleLightHasMusic items and true for every other type. True selects a fixed ten-value
     * pattern command, and false a three-value frame built from musicRunStep.
     */
    private void handLight(boolean single){
        if (service == null)
            service = ((BApplication)activity.getApplication()).getService();


        // With musicRunStepRef at 100, ticks 1 to 99 only count. The 100th tick acts and sets the
        // counter back to 0.
        musicRunStepCount++;

        if (musicRunStepCount >= musicRunStepRef){
            musicRunStepCount = 0;

            // Trace from 5: acting ticks see 5, 4, 3, 2 and 1 and send. The sixth sees 0, leaves
            // continueStep at -1 and takes the else branch, which refills it to 5.
            if (continueStep -- > 0){
                short [] light = null;

                // Most ten-value frames here equal frames handle sends for a code. Patterns 0, 1
                // and 2 match codes 27, 28 and 30, and pattern 3 matches 16. Patterns 5, 7, 8, 9
                // and 10 match codes 18, 20, 21, 22 and 25, and the default matches 48. Pattern 4
                // equals the ordinary-item frame of codes 209 to 216.
                switch (patternTap){
                    case 0:
                        if (single) {
                            // For ordinary items, a pattern resends the same ten-value frame on
                            // each of its five sends; only the three-value branch changes between
                            // sends.
                            light = new short[]{0xFF,0x1B,0,0,0,0,0,0,0,0};
                        }
                        else {
                            // Example: runStep 4 gives row 4 % 3 = 1, so the frame is 128/223/64,
                            // and runStep then becomes 5.
                            light = new short[]{(short) (128 + musicRunStep[runStep%3][0]/*31*/), (short) (192 + musicRunStep[runStep%3][1]/*31*/), (short) (64 + musicRunStep[runStep%3][2]/*31*/)};
                            runStep++;
                        }
                        break;
                    case 1:
                        if (single) {
                            light = new short[]{0xFF, (short) (0x1c), (short) 5, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            new Thread(singleRun).start();
                            return;
                        }
                        break;
                    case 2:
                        if (single) {
                            light = new short[]{0xFF, 0x1E, (short) 3, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            new Thread(singleRun).start();
                            return;
                        }

                        break;
                    case 3:
                        if (single) {
                            light = new short[]{0xFF, 0x10, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            light = new short[]{(short) (128 + musicRunStep[runStep%3][0]/*31*/), (short) (192 + musicRunStep[runStep%3][1]/*31*/), (short) (64 + musicRunStep[runStep%3][2]/*31*/)};
                            runStep++;
                        }

                        break;
                    case 4:

                        if (single) {
                            light = new short[]{0xFF, 0x11, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            new Thread(singleRun).start();
                            return;
                        }

                        break;
                    case 5:
                        if (single) {
                            light = new short[]{0xFF, 0x12, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            new Thread(singleRun).start();
                            return;
                        }

                        break;
                    case 6:
                        if (single) {
                            light = new short[]{(short) 0xFF, 0x13, 24, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            new Thread(singleRun).start();
                            return;
                        }

                        break;
                    case 7:
                        if (single) {
                            light = new short[]{(short) 0xFF, 0x14, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            new Thread(singleRun).start();
                            return;
                        }

                        break;
                    case 8:
                        if (single) {
                            light = new short[]{(short) 0xFF, 0x15, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            light = new short[]{(short) (128 + musicRunStep[runStep%3][0]/*31*/), (short) (192 + musicRunStep[runStep%3][1]/*31*/), (short) (64 + musicRunStep[runStep%3][2]/*31*/)};
                            runStep++;
                        }

                        break;
                    case 9:
                        if (single) {
                            light = new short[]{(short) 0xFF, 0x16, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            light = new short[]{(short) (128 + musicRunStep[runStep%3][0]/*31*/), (short) (192 + musicRunStep[runStep%3][1]/*31*/), (short) (64 + musicRunStep[runStep%3][2]/*31*/)};
                            runStep++;
                        }

                        break;
                    case 10:
                        if (single) {
                            light = new short[]{(short) 0xFF, 0x19, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            light = new short[]{(short) (128 + musicRunStep[runStep%3][0]/*31*/), (short) (192 + musicRunStep[runStep%3][1]/*31*/), (short) (64 + musicRunStep[runStep%3][2]/*31*/)};
                            runStep++;
                        }

                        break;

                    default:
                        if (single) {
                            light = new short[]{(short) 0xFF, 0x30, 0, 0, 0, 0, 0, 0, 0, 0};
                        }
                        else {
                            light = new short[]{(short) (128 + musicRunStep[runStep%3][0]/*31*/), (short) (192 + musicRunStep[runStep%3][1]/*31*/), (short) (64 + musicRunStep[runStep%3][2]/*31*/)};
                            runStep++;
                        }

                        break;
                }

                if (light !=null)
                    service.write(light);

            }
            else {
                // Reached on the tick after the fifth send of a pattern. This tick sends nothing
                // and only starts the next pattern with five fresh sends.
                continueStep = 5;
                // random() is never negative, so random()%12 lies in 0..11; 11 falls to the
                // default case, and each pattern is picked about as often as any other.
                patternTap = random()%12;
            }

            // random()%3 lies in 0..2, one case each.
            switch (random()%3){
                // This also runs on the tick that switches pattern, so the next action comes 100,
                // 120 or 140 ticks after that one.
                case 0:
                    musicRunStepRef = 100;
                    break;
                case 1:
                    musicRunStepRef = 120;
                    break;
                case 2:
                    musicRunStepRef = 140;
                    break;

            }


        }

    }

    /**
     * A new Random is created on every call. The result is never negative, so the % uses in
     * handLight give a remainder from 0 up.
     */
    private int random(){
        return new Random().nextInt(Integer.MAX_VALUE);
    }

    private void handMyMusic(ItemType itemType){


        // Single-light items pass false and get three-value frames; every other item type passes
        // true and gets ten-value commands.
        if (itemType == ItemType.SingleLight || itemType == ItemType.SingleLightHasMusic){
            handLight(false);
        }
        else {
            handLight(true);
        }
    }

    /**
     * This restarts the current table from its first row without changing lastTableIndex.
     */
    public void reset(){
        // getCommand resets mIndex itself only when tableIndex changes, so replaying the same
        // table from its first row needs this call.
        mIndex = 0;
    }

    /**
     * Sends the light data for a command code. Single lights get raw RGB frames,
     * other items get the matching pattern command.
     */

    public void handle(int cmd,ItemType itemType) {

        // Re-read from the application on each call while the field is null, and kept once a
        // non-null service is returned.
        if (service == null)
            service = ((BApplication)activity.getApplication()).getService();

        reduce = true;

        // The code is logged in hex under the tag sys112, so code 193 shows as c1.
        Log.i("sys112",Integer.toHexString(cmd));

        // Codes up to 97 each write one fixed ten-value command whatever the item type. Codes from
        // 193 up choose between a ten-value command for ordinary items and timed three-value
        // frames for SingleLight and SingleLightHasMusic items. A code with no case writes
        // nothing.
        switch (cmd) {
            case 1:
                service.write(new short[]{0xFF, 0x01, 0xFE, 0x0F, 0, 0, 0, 0, 0, 0});
                break;
            case 3:
                service.write(new short[]{0xFF, 0x03, 0x00, 0x02, 0, 0, 0x0F, 0, 0, 0});
                break;
            case 4:
                service.write(new short[]{0xFF, 0x04, 0x55, 0, 0, 0, 0, 0, 0, 0});
                break;
            case 5:
                service.write(new short[]{0xFF, 0x05, 0x00, 0x02, 0x0F, 0, 0, 0, 0, 0});
                break;
            case 6:
                service.write(new short[]{(short) 0xFF, 0x06, 0x02, (short) 0xFE, 0x0F, 0x0F, 0x0F, 0, 0, 0});
                break;
            case 7:
                service.write(new short[]{(short) 0xFF, 0x07, 0x00, 0x0F, 0, 0, 0, 0, 0, 0});
                break;
            case 8:
                service.write(new short[]{(short) 0xFF, 0x08, 0x00, 0x00, 0x0F, 0, 0, 0, 0, 0});
                break;
            case 9:
                service.write(new short[]{(short) 0xFF, 0x09, 0x20, 0x00, 0x0F, 0x0F, 0, 0, 0, 0});
                break;
            case 10:
                service.write(new short[]{(short) 0xFF, 0x0A, 0x20, 0x0F, 0x0F, 0, 0, 0, 0, 0});
                break;
            case 11:
                service.write(new short[]{(short) 0xFF, 0x0B, 0x00, 0x0F, 0, 0, 0, 0, 0, 0});
                break;
            case 12:
                service.write(new short[]{(short) 0xFF, 0x0C, 0x00, 0x00, 0x0F, 0, 0, 0, 0, 0});
                break;
            case 13:
                service.write(new short[]{(short) 0xFF, 0x0D, 0x0F, 0x0F, 0x0F, 0, 0, 0, 0, 0});
                break;
            case 14:
                service.write(new short[]{(short) 0xFF, 0x0E, 0x20, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 16:
                service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 17:
                service.write(new short[]{(short) 0xFF, 0x11, 0x20, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 18:
                service.write(new short[]{(short) 0xFF, 0x12, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            // Codes 19, 35, 51 and 67 all send the 0x13 command and differ only in their third and
            // fourth values: 32/1, 48/1, 32/0 and 0/0. Code 193 on ordinary items sends the same
            // frame as code 51, and code 197 sends 48/0.
            case 19:
                service.write(new short[]{(short) 0xFF, 0x13, 32, 0x01, 0x0, 0, 0, 0, 0, 0});
                break;
            case 20:
                service.write(new short[]{(short) 0xFF, 0x14, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 21:
                service.write(new short[]{(short) 0xFF, 0x15, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 22:
                service.write(new short[]{(short) 0xFF, 0x16, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 23:
                service.write(new short[]{(short) 0xFF, 0x17, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            // Codes 24, 40 and 80 to 84 share the 0x18 command with 0xFE and differ in the next
            // three values. 40 and 80 are identical, as are 24 and 82.
            case 24:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0, 0x0, 0x0F, 0, 0, 0, 0});
                break;
            case 25:
                service.write(new short[]{(short) 0xFF, 0x19, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 26:
                service.write(new short[]{(short) 0xFF, 0x1a, 0x0F, 0x0, 0x0, 0x0, 0x0F, 0x0F, 0x0, 0x0});
                break;
            case 27:
                service.write(new short[]{(short) 0xFF, 0x1B, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 28:
                service.write(new short[]{(short) 0xFF, 0x1C, 0x5, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 29:
                service.write(new short[]{(short) 0xFF, 0x1D, 0x20, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 30:
                service.write(new short[]{(short) 0xFF, 0x1E, 0x03, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 31:
                service.write(new short[]{(short) 0xFF, 0x1F, 0x0, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 35:
                service.write(new short[]{(short) 0xFF, 0x13, 48, 0x01, 0x0, 0, 0, 0, 0, 0});
                break;
            case 40:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0F, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 48:
                service.write(new short[]{(short) 0xFF, 0x30, 0x0, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 51:
                service.write(new short[]{(short) 0xFF, 0x13, 32, 0x00, 0x0, 0, 0, 0, 0, 0});
                break;
            case 67:
                service.write(new short[]{(short) 0xFF, 0x13, 0x0, 0x00, 0x0, 0, 0, 0, 0, 0});
                break;
            case 80:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0F, 0x0, 0x0, 0, 0, 0, 0});
                break;
            case 81:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0, 0x0F, 0x0, 0, 0, 0, 0});
                break;
            case 82:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0, 0x0, 0x0F, 0, 0, 0, 0});
                break;
            case 83:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0F, 0x0F, 0x0, 0, 0, 0, 0});
                break;
            case 84:
                service.write(new short[]{(short) 0xFF, 0x18, 0xFE, 0x0, 0x0F, 0x0F, 0, 0, 0, 0});
                break;
            // Codes 96 and 97 write identical frames, the same frame as code 23.
            case 96:
                service.write(new short[]{(short) 0xFF, 0x17, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;
            case 97:
                service.write(new short[]{(short) 0xFF, 0x17, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                break;



            // Code 193: ordinary items get one command, while single-light items get a fade that
            // holds the calling thread for frameCount × twinkleRate ms.
            case 193:


                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic){
                    service.write(new short[]{(short) 0xFF, 0x13, 32, 0x00, 0x0, 0, 0, 0, 0, 0});
                }

                else {
                    // fade from full brightness down to off, one frame every twinkleRate ms
                    int frameCount = twinkleTime/twinkleRate;
                    // This local count hides the field of the same name for the rest of this
                    // branch.
                    int count;

                    // count is 32 / frameCount rounded up, so the 32-step range is covered within
                    // frameCount frames. At the defaults, frameCount = 1000 / 25 = 40, 32 % 40 is
                    // not 0, and count = 0 + 1 = 1.
                    if (32%frameCount==0)
                        count = 32/frameCount;
                    else
                        count = 32/frameCount+1;

                    // At the defaults this is 40 frames 25 ms apart, so the call returns after
                    // about one second.
                    for (int i=0;i<frameCount;i++){

                        // With count = 1, frame i is 159-i/223-i/95-i, down to the base values
                        // 128/192/64 at i == 31. From i == 32 on, 128/192/64 is written until the
                        // loop ends.
                        service.write(new short[]{(short) (i*count>=32?128:159-i*count), (short) (i*count>=32?192:223-i*count), (short) (i*count>=32?64:95-i*count)});

                        // An interrupt cuts only the current pause short: the exception is printed
                        // and the loop keeps writing frames. Because sleep clears the interrupt
                        // flag when it throws, later pauses run in full. The same handling is used
                        // by every sleep in this method.
                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;


            case 194:
            {

                // Code 194: ordinary items get one command. Single-light items get one frame per
                // call, which lifts one channel by 31 and moves cmdIndex from 0 to 1 to 2 and back
                // to 0.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x19, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    // Example: three calls in a row starting at cmdIndex 0 send 159/192/64, then
                    // 128/223/64, then 128/192/95, and leave cmdIndex at 0 again.
                    if (cmdIndex == 0){
                        lights = new short[]{159, 192, 64};
                        cmdIndex++;
                    }else if (cmdIndex == 1){
                        lights = new short[]{128, 223, 64};
                        cmdIndex++;
                    }else if (cmdIndex == 2){
                        lights = new short[]{128, 192, 95};
                        cmdIndex = 0;
                    }


                    service.write(lights);
                }
            }
            break;

            case 195:
            {
                // Code 195 on single-light items: the channel chosen by cmdIndex stays fixed for
                // both passes. Each pass lifts that channel by 31 for 80 ms and then returns to
                // 128/192/64 for 80 ms, so the call takes about 320 ms.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x1E,0x03, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {
                    for (int i=0;i<2;i++){
                        if (cmdIndex == 0) {
                            service.write(new short[]{159, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if (cmdIndex == 1) {
                            service.write(new short[]{128, 223, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if (cmdIndex == 2) {
                            service.write(new short[]{128, 192, 95});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // cmdIndex advances only after both passes, so the next rotating code starts
                    // on the following channel.
                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else {
                        cmdIndex++;
                    }

                }
            }
            break;

            case 196:
            {
                // Code 196: ordinary items get one command, while single-light items get the code
                // 193 fade with half as many frames.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic){
                    service.write(new short[]{(short) 0xFF, 0x16, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                }

                else {
                    // This uses half of twinkleTime. At the defaults, frameCount = 1000 / 2 / 25 = 20
                    // and count = 32 / 20 + 1 = 2, so the first value runs 159, 157, … down to 129
                    // at i == 15, then 128 for i from 16 to 19. The whole fade takes 20 × 25 ms =
                    // 500 ms.
                    int frameCount = twinkleTime/2/twinkleRate;
                    int count;

                    if (32%frameCount==0)
                        count = 32/frameCount;
                    else
                        count = 32/frameCount+1;

                    for (int i=0;i<frameCount;i++){

                        service.write(new short[]{(short) (i*count>=32?128:159-i*count), (short) (i*count>=32?192:223-i*count), (short) (i*count>=32?64:95-i*count)});

                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }


            break;
            case 197:
            {
                // Code 197: ordinary items get the 0x13 command with 48/0, while single-light
                // items run the code 193 fade with eight times as many frames.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic){
                    service.write(new short[]{(short) 0xFF, 0x13, 48, 0x00, 0x0, 0, 0, 0, 0, 0});
                }

                else {
                    // This uses eight times twinkleTime. At the defaults, frameCount = 8000 / 25 = 320
                    // frames with count = 1. After 32 fading frames the base frame is repeated 288
                    // more times, and the call blocks for 320 × 25 ms = 8 s.
                    int frameCount = twinkleTime*8/twinkleRate;
                    int count;

                    if (32%frameCount==0)
                        count = 32/frameCount;
                    else
                        count = 32/frameCount+1;

                    for (int i=0;i<frameCount;i++){

                        service.write(new short[]{(short) (i*count>=32?128:159-i*count), (short) (i*count>=32?192:223-i*count), (short) (i*count>=32?64:95-i*count)});

                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            break;
            case 199:
            {
                // Code 199 on single-light items makes four flashes of all three channels, each 80
                // ms lifted and 80 ms at the base, about 640 ms in all.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x1E, 0x03, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                else {
                    // flash all channels on and off
                    for (int i=0;i<4;i++){
                        service.write(new short[]{159, 223, 95});

                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        service.write(new short[]{128, 192, 64});

                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            case 202:
            {


                // Code 202: ordinary items get one command, while single-light items get one frame
                // per call, as with code 194.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic){
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                }

                else {

                    short [] lights=null;

                    // This visits the channels in a different order from code 194. cmdIndex 0
                    // lifts the first value, 1 the third and 2 the second, and then it is back at
                    // 0.
                    if (cmdIndex == 0){
                        lights = new short[]{159, 192, 64};
                        cmdIndex++;
                    }else if (cmdIndex == 2){
                        lights = new short[]{128, 223, 64};
                        cmdIndex = 0;
                    }else if (cmdIndex == 1){
                        lights = new short[]{128, 192, 95};
                        cmdIndex++;
                    }


                    service.write(lights);
                }

            }


            break;
            case 200:
            {


                // Code 200 on single-light items works as code 195, but with three passes on the
                // same channel, about 480 ms, before cmdIndex advances.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)


                    service.write(new short[]{(short) 0xFF, 0x1E, 0x03, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                else {
                    for (int i=0;i<3;i++){
                        if (cmdIndex == 0) {
                            service.write(new short[]{159, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if (cmdIndex == 1) {
                            service.write(new short[]{128, 223, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if (cmdIndex == 2) {
                            service.write(new short[]{128, 192, 95});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else {
                        cmdIndex++;
                    }
                }



            }
            break;
            case 201:
            {
                // Code 201 on single-light items makes two all-channel flashes, about 320 ms.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x1E, 0x03, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                else {
                    for (int i=0;i<2;i++){
                        service.write(new short[]{159, 223, 95});

                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        service.write(new short[]{128, 192, 64});

                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            case 203:
            {
                // Code 203 works as code 195 with two passes, but cmdIndex 1 lifts the third value
                // and 2 the second, the order code 202 uses.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x1E, 0x03, 0x0, 0x0, 0x0, 0, 0, 0, 0});
                else {
                    for (int i=0;i<2;i++){
                        if (cmdIndex == 0) {
                            service.write(new short[]{159, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if (cmdIndex == 2) {
                            service.write(new short[]{128, 223, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if (cmdIndex == 1) {
                            service.write(new short[]{128, 192, 95});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            service.write(new short[]{128, 192, 64});

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else {
                        cmdIndex++;
                    }
                }
            }
            break;
            case 209:
            {

                // Codes 209 to 216 on ordinary items all send the same 0x11 command. On
                // single-light items each sends three falling frames and then the base frame
                // 128/192/64, twinkleRate ms apart, 100 ms at the defaults.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    // three dimming steps, then off
                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // For i from 0 to 2, i*8 is at most 16, so the frames are 156/220/92,
                            // then 148/212/84, then 140/204/76, followed by the base at i == 3.
                            lights = new short[]{(short) (i*8>29?128:156-i*8), (short) (i*8>29?192:220-i*8), (short) (i*8>29?64:92-i*8)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }




            break;
            case 210:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 153/217/89, 146/210/82 and 139/203/75, then the
                            // base. Each code from 209 to 216 starts lower than the one before it
                            // and steps down by a smaller amount.
                            lights = new short[]{(short) (i*7>26?128:153-i*7), (short) (i*7>26?192:217-i*7), (short) (i*7>26?64:89-i*7)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            break;
            case 211:


            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 150/214/86, 144/208/80 and 138/202/74, then the
                            // base.
                            lights = new short[]{(short) (i*6>23?128:150-i*6), (short) (i*6>23?192:214-i*6), (short) (i*6>23?64:86-i*6)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            break;
            case 212:


            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 147/211/83, 141/205/77 and 135/199/71, then the
                            // base.
                            lights = new short[]{(short) (i*6>20?128:147-i*6), (short) (i*6>20?192:211-i*6), (short) (i*6>20?64:83-i*6)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            break;
            case 213:

            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 144/208/80, 139/203/75 and 134/198/70, then the
                            // base.
                            lights = new short[]{(short) (i*5>17?128:144-i*5), (short) (i*5>17?192:208-i*5), (short) (i*5>17?64:80-i*5)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            break;
            case 214:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 141/205/77, 137/201/73 and 133/197/69, then the
                            // base.
                            lights = new short[]{(short) (i*4>14?128:141-i*4), (short) (i*4>14?192:205-i*4), (short) (i*4>14?64:77-i*4)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            break;
            case 215:

            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 138/202/74, 135/199/71 and 132/196/68, then the
                            // base.
                            lights = new short[]{(short) (i*3>11?128:138-i*3), (short) (i*3>11?192:202-i*3), (short) (i*3>11?64:74-i*3)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            break;
            case 216:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x00, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    for (int i=0;i<4;i++){
                        if (i == 3){
                            lights = new short[]{128, 192, 64};
                        }
                        else {
                            // Frames here are 135/199/71, 132/196/68 and 129/193/65, then the
                            // base.
                            lights = new short[]{(short) (i*3>8?128:135-i*3), (short) (i*3>8?192:199-i*3), (short) (i*3>8?64:71-i*3)};
                        }

                        service.write(lights);


                        try {
                            Thread.sleep(twinkleRate);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            break;
            case 225:

            {

                // Codes 225 to 233 on ordinary items all send the 0x10 command, the same frame as
                // code 16. Single-light items fade only the channel chosen by cmdIndex, lowering
                // it by 3 per frame, and then move cmdIndex on. Each code from 225 to 234 has one
                // frame fewer than the one before, and each ends one above the base: 129, 193 or
                // 65.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;


                    reduce = false;

                    // dim one colour channel, rotating the channel on each call
                    for (int i=0;i<10;i++){

                        // reduce was set to false just before the loop, so each pass writes a
                        // frame and sleeps.
                        if (!reduce){
                            if (cmdIndex == 0){
                                // Code 225 sends 10 frames. With cmdIndex 0 the first value runs
                                // 156, 153 and so on down to 129 at i == 9, while the other two
                                // stay at 192 and 64. The call takes 250 ms at the defaults.
                                lights = new short[]{(short) (i*3>29?128:156-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>29?192:220-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>29?64:92-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }




                    }

                    // cmdIndex moves on once per call, after the whole fade, so three calls in a
                    // row fade the first, second and third value in turn.
                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }


                }

            }


            break;
            case 226:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;


                    reduce = false;

                    // Code 226 sends nine frames, from 153 down to 129 on the chosen channel, 225
                    // ms at the defaults.
                    for (int i=0;i<9;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>26?128:153-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>26?192:217-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>26?64:89-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }




                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }



                }
            }

            break;
            case 227:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;


                    reduce = false;

                    // Code 227 sends eight frames, from 150 down to 129, 200 ms at the defaults.
                    for (int i=0;i<8;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>23?128:150-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>23?192:214-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>23?64:86-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }

                }

            }


            break;
            case 228:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    reduce = false;


                    // Code 228 sends seven frames, from 147 down to 129, 175 ms at the defaults.
                    for (int i=0;i<7;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>20?128:147-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>20?192:211-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>20?64:83-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }



                }
            }

            break;
            case 229:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    reduce = false;


                    // Code 229 sends six frames, from 144 down to 129, 150 ms at the defaults.
                    for (int i=0;i<6;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>17?128:144-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>17?192:208-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>17?64:80-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }

                }

            }

            break;
            case 230:

            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;


                    reduce = false;


                    // Code 230 sends five frames, from 141 down to 129, 125 ms at the defaults.
                    for (int i=0;i<5;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>14?128:141-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>14?192:205-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>14?64:77-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }



                }
            }

            break;
            case 231:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    reduce = false;


                    // Code 231 sends four frames, from 138 down to 129, 100 ms at the defaults.
                    for (int i=0;i<4;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>11?128:138-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>11?192:202-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>11?64:74-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }

                }

            }

            break;
            case 232:
            {



                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    reduce = false;


                    // Code 232 sends three frames, 135, 132 and 129, 75 ms at the defaults.
                    for (int i=0;i<3;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>8?128:135-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>8?192:199-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>8?64:71-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }



                }


            }

            break;
            case 233:
            {

                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x10, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    reduce = false;


                    // Code 233 sends two frames, 132 and 129, 50 ms at the defaults.
                    for (int i=0;i<2;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>5?128:132-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>5?192:196-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>5?64:68-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }




                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }




                }


            }

            break;
            case 234:
            {


                // Code 234 on ordinary items sends the 0x11 command used by codes 209 to 216, not
                // the 0x10 command of codes 225 to 233.
                if (itemType != ItemType.SingleLight && itemType != ItemType.SingleLightHasMusic)
                    service.write(new short[]{(short) 0xFF, 0x11, 0x0, 0x0, 0x0, 0, 0, 0, 0, 0});
                else {

                    short [] lights=null;

                    reduce = false;


                    // The loop runs once with i at 0, and 0 > 2 is false, so one frame is sent
                    // with the chosen channel at base plus 1 (129, 193 or 65) before cmdIndex
                    // advances.
                    for (int i=0;i<1;i++){

                        if (!reduce){
                            if (cmdIndex == 0){
                                lights = new short[]{(short) (i*3>2?128:129-i*3), 192, 64};
                            }
                            else if (cmdIndex == 1 ){
                                lights = new short[]{128, (short) (i*3>2?192:193-i*3), 64};
                            }
                            else if (cmdIndex == 2 ){
                                lights = new short[]{128, 192, (short) (i*3>2?64:65-i*3)};
                            }

                            service.write(lights);


                            try {
                                Thread.sleep(twinkleRate);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }




                    }

                    if(cmdIndex == 2){
                        cmdIndex = 0;
                    }else{
                        cmdIndex++;
                    }

                }


            }

            break;






        }

    }
}
