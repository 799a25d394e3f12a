/*
 * Reads a contactless card over NFC IsoDep: readCard connects, collects the card-information data
 * and then a unique identifier, each after selecting its own application, and passes both as hex
 * strings in a JSON object with keys cardInfo and seid to the listener. Responses are judged by
 * their trailing two-byte status word through isSuccessStatus and isMoreDataStatus. Any exception
 * during the exchange becomes a single failure callback, and the connection is closed on every
 * path that opened it.
 */
package com.vallerex.utils;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Parcelable;

import com.vallerex.enums.StatusCode;
import com.vallerex.listener.ReadCardListener;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 实体SIM卡读取工具类
 */
public final class SimCardReader {

    /**
     * Status words are the last two bytes of every response: 90 00 marks completion, and
     * readCardInfo treats 63 10 as more data still to fetch.
     */
    public static final byte[] STATUS_SUCCESS = {(byte) 0x90, 0x00};
    public static final byte[] STATUS_MORE_DATA = {(byte) 0x63, 0x10};

    /**
     * The Parcelable must be an NFC Tag; anything else throws ClassCastException to the caller.
     */
    public static void load(Parcelable tag, ReadCardListener mListener) {
        readCard((Tag) tag, mListener);
    }

    public static void readCard(Tag tag, ReadCardListener mListener) {
        IsoDep mIsoDep = IsoDep.get(tag);
        // IsoDep.get returns null for tags without IsoDep support, which is reported as a read
        // failure.
        if (mIsoDep != null) {
            try {
                mIsoDep.connect();

                byte[] cardInfo = readCardInfo(mIsoDep);
                byte[] seid = readSeid(mIsoDep);

                // 构建JSON结果
                JSONObject result = new JSONObject();
                // An empty result from either read, for example when its application select fails,
                // is sent as an empty string rather than hex.
                if (cardInfo.length == 0) {
                    result.put("cardInfo", "");
                } else {
                    result.put("cardInfo", BytesUtils.bytesToHex(cardInfo));
                }
                if (seid.length == 0) {
                    result.put("seid", "");
                } else {
                    result.put("seid", BytesUtils.bytesToHex(seid));
                }

                mListener.onReadICCardSuccess(result.toString(), StatusCode.CARD_CMCC_SIM.getCode());

            } catch (Exception e) {
                mListener.onReadCardState(StatusCode.READCARD_FAILE.getCode(), "读取失败");
            } finally {
                try {
                    mIsoDep.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mListener.onReadCardState(StatusCode.READCARD_FAILE.getCode(), "读取失败");
        }
    }

    /**
     * 读取所有卡片信息数据
     */
    public static byte[] readCardInfo(IsoDep mIsoDep) throws IOException {
        byte[] allInfoData = new byte[0];
        try {
            // 选择SIM卡应用ID
            byte[] selectCmd = BytesUtils.hexStringToBytes("00A4040010D15600010180000000000004B0015200");
            byte[] selectResponse = mIsoDep.transceive(selectCmd);

            if (!isSuccessStatus(selectResponse)) {
                return allInfoData;
            }

            // 第一次读取
            String firstCmd = "00863F0000";
            byte[] response = mIsoDep.transceive(BytesUtils.hexStringToBytes(firstCmd));

            // A single final response returns its data without the status word; a more-data status
            // starts the chained reading below, and any other status gives an empty array.
            if (isSuccessStatus(response)) {
                return BytesUtils.subBytesFromBeginToEnd(response, 0, response.length - 2);
            }

            if (!isMoreDataStatus(response)) {
                return allInfoData;
            }

            // 多次读取
            allInfoData = BytesUtils.subBytesFromBeginToEnd(response, 0, response.length - 2);

            String nextCmd = "00863F0100";
            byte[] currentResponse = mIsoDep.transceive(BytesUtils.hexStringToBytes(nextCmd));

            // Each more-data reply appends its data and triggers another next-read command; the
            // loop ends on the first other status, whose data is kept only on success, so A+6310,
            // B+6310, C+9000 yields A+B+C.
            while (isMoreDataStatus(currentResponse)) {
                byte[] dataPart = BytesUtils.subBytesFromBeginToEnd(currentResponse, 0, currentResponse.length - 2);
                allInfoData = BytesUtils.concatByteArray(allInfoData, dataPart);

                currentResponse = mIsoDep.transceive(BytesUtils.hexStringToBytes(nextCmd));
            }

            // 处理最后一次响应
            if (isSuccessStatus(currentResponse)) {
                byte[] lastDataPart = BytesUtils.subBytesFromBeginToEnd(currentResponse, 0, currentResponse.length - 2);
                allInfoData = BytesUtils.concatByteArray(allInfoData, lastDataPart);
            }

        } catch (Exception e) {
            throw e; // 卡片离开或交互失败，由readCard报告读取失败
        }

        return allInfoData;
    }

    /**
     * 读取唯一标识码
     */
    public static byte[] readSeid(IsoDep mIsoDep) throws IOException {
        byte[] seidData = new byte[0];
        try {
            // 选择SEID应用ID
            byte[] selectCmd = BytesUtils.hexStringToBytes("00A4040010D1560001010001600000000100000000");
            byte[] selectResponse = mIsoDep.transceive(selectCmd);

            if (!isSuccessStatus(selectResponse)) {
                return seidData;
            }

            // 读取SEID
            String seidCmd = "80CA004400";
            byte[] responseC = mIsoDep.transceive(BytesUtils.hexStringToBytes(seidCmd));

            // Only a 17-byte reply is accepted, and its status word is not checked; the identifier
            // is the slice between offsets 5 and 15, and any other length leaves the array empty.
            if (responseC != null && responseC.length == 17) {
                seidData = BytesUtils.subBytesFromBeginToEnd(responseC, 5, 15);
            }

        } catch (Exception e) {
            throw e; // 卡片离开或交互失败，由readCard报告读取失败
        }

        return seidData;
    }

    //////////////////////
    //////工具方法///////
    /////////////////////

    /**
     * 检查响应是否为成功状态
     */
    public static boolean isSuccessStatus(byte[] response) {
        // Null replies or replies shorter than two bytes have no status word and count as failure;
        // for example, {0x01, 0x90, 0x00} passes.
        if (response == null || response.length < 2) {
            return false;
        }
        byte[] status = new byte[2];
        status[0] = response[response.length - 2];
        status[1] = response[response.length - 1];

        return Arrays.equals(STATUS_SUCCESS, status);
    }

    /**
     * 检查响应是否为更多数据状态
     */
    public static boolean isMoreDataStatus(byte[] response) {
        // Same check as isSuccessStatus, made against 63 10.
        if (response == null || response.length < 2) {
            return false;
        }
        byte[] status = new byte[2];
        status[0] = response[response.length - 2];
        status[1] = response[response.length - 1];

        return Arrays.equals(STATUS_MORE_DATA, status);
    }
}
