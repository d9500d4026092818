/*
 * Looks on a background thread for totalCount addresses in a row that refuse a TCP connection on
 * port 139, and reports to the Scan callback. The search starts in the given address's block of
 * ten, offset in that first block by the current light count. Any answering address moves the
 * search to the next block and restarts the count. The scan ends with success and the block's
 * start address, or with fail when it is stopped or the last part reaches 255.
 */
package com.welbera.itwinkle.wifi.util;

import android.util.Log;

import com.welbera.itwinkle.wifi.bean.LightList;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class ScanThread extends Thread {
    private String startIp;
    private int totalCount;
    private int progress;
    private Scan mScan;
    /**
     * Written by setStop on another thread and read by the loop.
     */
    private volatile boolean run = true;

    public ScanThread(int totalCount, String ip, Scan scan) {
        // e.g. a given .20 with 3 lights known starts at .23.
        int nowUsedCount = LightList.getInstance().getLightCount();
        this.totalCount = totalCount;
        this.startIp = plusIP(ip, nowUsedCount);
        this.mScan = scan;
    }

    @Override
    public void run() {
        int count = 0;
        while(count < totalCount && run && !startIp.substring(startIp.lastIndexOf(".") + 1).equals("255")){ // 最后一位如果是255，是为广播地址

            // plusIP rounds down to tens, so the start's own offset (the light count) is added back.
            String ip = plusIP(startIp, count + Integer.parseInt(startIp.substring(startIp.lastIndexOf(".") + 1)) % 10);

            boolean result = connect(ip);
            if (result) {
                count = 0;
                // plusIP floors first, so .53 becomes .60 and later blocks drop the light-count
                // offset.
                startIp = plusIP(startIp, 10);
                if(startIp.substring(startIp.lastIndexOf(".") + 1).equals("100")) {
                    // The block starting at .100 is passed over, so .100 becomes .110.
                    startIp = plusIP(startIp, 10);
                }
                Log.i("sys111", "ip is now in use" + ip);
                //使用中的ip
            }else{
                count ++;
                Log.i("sys111", "ip is not in use" + ip);

                // Progress only rises; after a hit resets count, nothing is reported until the new
                // run of misses passes the old peak.
                if(progress < count){
                    progress = count;
                    mScan.progress(progress);
                }
            }

            try {
                // An interrupt is only printed; only setStop or the loop conditions end the scan.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Stopping, or reaching .255 before totalCount misses in a row, ends in fail.
        if ( count == totalCount ) {
            mScan.success(startIp);
        } else {
            mScan.fail();
        }
    }

    public void setStop(){
        run = false;
    }

    private boolean connect(String ip){
        boolean result = false;
        try {
            // Any failure to connect, including an unknown host, counts as the address being free.
            Socket soc = new Socket(ip, 139);
            System.out.println(soc);
            result = true;
            soc.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String plusIP(String ip, int count){
        String pre_ip = ip.substring(0, ip.lastIndexOf("."));
        String post_ip = ip.substring(ip.lastIndexOf(".") + 1);
        //将末位向下取整为10的倍数，如11~19取10，21~29取20；加上count后最大为255
        int post = Integer.parseInt(post_ip);
        // e.g. .37 with count 5 gives 30 + 5 = .35; results above 255 are held at 255.
        post = (post / 10) * 10;
        int value = post + count;
        if (value > 255) {
            value = 255;
        }
        return pre_ip + "." + value;
    }

    public interface Scan{
        public void success(String ip);
        public void fail();
        public void progress(int p);
    }
}
