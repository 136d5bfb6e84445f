/*
 * Tries two kinds of channel in turn, starting from the constructor. The carrier channel is built
 * only after the OMA channel's result listener reports failure. readerType records which channel
 * succeeded and steers transmitApdu and getCardType to it. Until a result arrives it stays
 * READER_NONE, and both methods return their fallbacks. The listener hears true from the OMA path,
 * or, after OMA fails, the carrier path's outcome.
 */
package com.lanbemex.oti;

import android.content.Context;

/**
 * Opens the OTI applet on the secure element: first through the SIMalliance Open Mobile API
 * (OmaSeChannel, reader type 0), else through the carrier's UICC channel (CarrierApduChannel,
 * reader type 1), and tells the listener whether either worked. seName is the applet's AID;
 * seKey is kept for the caller but neither channel needs it (access comes from the SE's rules
 * or the carrier privilege).
 */
public class SeReader {

    public interface ConnectListener {
        void onConnected(boolean connected);
    }

    public static final int READER_NONE = -1;
    public static final int READER_OMA = 0;
    public static final int READER_CARRIER = 1;

    private final Context context;
    private final String seName;
    private final String seKey;
    private final ConnectListener listener;
    private OmaSeChannel omaChannel;
    private CarrierApduChannel carrierChannel;
    private int readerType = READER_NONE;

    public SeReader(Context context, String seName, String seKey, ConnectListener listener) {
        this.context = context;
        this.seName = seName;
        this.seKey = seKey;
        this.listener = listener;
        openOma();
    }

    private void openOma() {
        omaChannel = new OmaSeChannel(context, seName, new OmaSeChannel.OmaResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    readerType = READER_OMA;
                    listener.onConnected(true);
                } else {
                    // The failed OMA channel is dropped before the fallback starts, so close()
                    // never touches it and at most one channel is kept.
                    omaChannel = null;
                    openCarrier();
                }
            }
        });
    }

    private void openCarrier() {
        carrierChannel = new CarrierApduChannel(context, seName, new CarrierApduChannel.CarrierResultListener() {
            @Override
            public void onResult(boolean success) {
                // readerType changes only on success, so after a double failure it stays
                // READER_NONE.
                if (success) {
                    readerType = READER_CARRIER;
                } else {
                    // Nulled on failure so that close() skips it, and the listener then hears
                    // false.
                    carrierChannel = null;
                }
                listener.onConnected(success);
            }
        });
    }

    /**
     * The response to the APDU including its status word, or null without an open channel.
     */
    public byte[] transmitApdu(byte[] apdu) {
        // Both the type and the reference are checked, because close() nulls the channels and
        // resets the type separately.
        if (readerType == READER_OMA && omaChannel != null) {
            return omaChannel.transmitApdu(apdu);
        }
        if (readerType == READER_CARRIER && carrierChannel != null) {
            return carrierChannel.transmitApdu(apdu);
        }
        return null;
    }

    public int getReaderType() {
        return readerType;
    }

    /**
     * The OTI type the applet reported when the channel opened, or Card.NOT_SUPPORT.
     */
    public int getCardType() {
        // Same dispatch as transmitApdu; the channel's status is passed on unchanged as the card
        // type.
        if (readerType == READER_OMA && omaChannel != null) {
            return omaChannel.getStatus();
        }
        if (readerType == READER_CARRIER && carrierChannel != null) {
            return carrierChannel.getStatus();
        }
        return Card.NOT_SUPPORT;
    }

    /**
     * Closes whichever channel is held and resets readerType, so afterwards transmitApdu returns
     * null and getCardType returns NOT_SUPPORT; a second call finds nothing to close.
     */
    public void close() {
        if (omaChannel != null) {
            omaChannel.closeChannel();
            omaChannel = null;
        }
        if (carrierChannel != null) {
            carrierChannel.closeChannel();
            carrierChannel = null;
        }
        readerType = READER_NONE;
    }
}
