package com.quavelia.mtdriver;

import android.util.Log;

/*
 * 1. MTnativeInterface mtProc = MTnativeInterface.getInstance();
 *
 * 파라메터 정의
@변수     int/String         size
::CARD_K4    int type       M1
::CARD_14443 int type       CPU
::CARD_15693 int type       ISO15693
::CARD_900m  int type       ISO18000
 
@변수     int/String         size
::CMD_ALL_E  int type       메인동작 (모든 카드/구동 close)
::CMD_ALL_W  int type       메인동작 (모든 카드/구동 open)
::CMD_RFID_R int type       카드 read (#keyACK, #dataSend 대입)
::CMD_RFID_W int type       카드 write (#keyACK, #dataSend 대입)
::CMD_TEMP_R int type       온도 읽기 (#dataSend 대입: TEMP_20/TEMP_25)
::CMD_TEMP_S int type       온도 설정 (#dataSend 대입: TEMP_20/TEMP_25)
::CMD_SPEED_R int type      회전 속도 읽기 (#dataSend 대입: 500/1000/2000/5000/10000/15000/20000/30000/40000)
::CMD_VIBH_R int type       거리 센서값 읽기 (#dataSend 대입: 1 - 8)
::CMD_VIBA_R int type       진동 정보 읽기 : 가속도 (#dataSend 대입: 1 - 8)
::CMD_VIBD_R int type       진동 정보 읽기 : 변위 (#dataSend 대입: 1 - 8)
::CMD_VIBV_R int type       진동 정보 읽기 : 속도 (#dataSend 대입: 1 - 8)
::CMD_VIBA_P int type       진동 수신 정보 설정 : 가속도 (#dataSend 대입: 1 - 8)
::CMD_VIBD_P int type       진동 수신 정보 설정 : 변위 (#dataSend 대입: 1 - 8)
::CMD_VIBV_P int type       진동 수신 정보 설정 : 속도 (#dataSend 대입: 1 - 8)
::String keyACK	            key 설정 (KeyA 또는 KeyB)
::String dataSend	        설정값 (CMD_VIBA_P 라면 '1 1' (채널번호 + 'Enable(1)/Disable(0)'))
*/

public class MTnativeInterface {
    private static MTnativeInterface INSTANCE;

    private MTnativeInterface(){}

    public static MTnativeInterface getInstance(){
        // The outer check skips locking once the single instance exists.
        if(INSTANCE == null){
            synchronized (MTnativeInterface.class){
                if(INSTANCE == null){
                    INSTANCE = new MTnativeInterface();
                }
            }
        }
        return INSTANCE;
    }

    public static final int CARD_K4      = 0x01;
    public static final int CARD_14443   = 0x02;
    public static final int CARD_15693   = 0x03;
    public static final int CARD_900m    = 0x06;

    public static final int TEMP_20   = 0x07;
    public static final int TEMP_25   = 0x08;

    public static final int CMD_ALL_W   = 0x2a;
    public static final int CMD_ALL_E   = 0x00;
    public static final int CMD_RFID_R  = 0x01;
    public static final int CMD_RFID_W  = 0x02;
    public static final int CMD_TEMP_R  = 0x07;
    public static final int CMD_TEMP_S  = 0x08;
    public static final int CMD_SPEED_R = 0x20;

    public static final int CMD_VIBH_R  = 0x12;

    public static final int CMD_VIBA_R  = 0x0a;
    public static final int CMD_VIBD_R  = 0x0b;
    public static final int CMD_VIBV_R  = 0x0c;

    public static final int CMD_VIBA_P  = 0x1a;
    public static final int CMD_VIBD_P  = 0x1b;
    public static final int CMD_VIBV_P  = 0x1c;

    public interface OnReceiveListener{
        /**
         * CMDtype and tag are the values that callback receives.
         */
        void onShowMessage(byte[] inbuffer, int CMDtype, int tag); // 상태정보 byte[] inData 수신 메시지
    }

    private OnReceiveListener _receiveListener;

    public void setOnReceiveListener(OnReceiveListener receiveListener)
    {
        // Set this before opening any device, because callbacks that arrive with no listener are dropped.
        _receiveListener = receiveListener;
    }

    // 네이티브 코드에서 호출됨 - 별도 스레드에서 리스너에 전달
    private void callback(byte[] dataArr, int CMDtype, int tag) {
        // Each native callback gets its own thread so the native caller never waits on the
        // listener; messages can therefore reach the listener out of order and on several threads
        // at once.
        new Thread(){
            public void run() {
                // The listener is read when this thread runs, not when the callback arrives, so a
                // later setOnReceiveListener call still gets the message; with none set, it is dropped.
                OnReceiveListener listener = _receiveListener;
                if (listener != null) listener.onShowMessage(dataArr, CMDtype, tag);
            }
        }.start();
    }

    static {
        try {
            System.loadLibrary("quaveliaMT-lib");
        }catch (UnsatisfiedLinkError e)
        {
            // A missing library is only logged, so the class still loads and every native method
            // called later throws UnsatisfiedLinkError.
            Log.d("MTnativeInterface", "RS. library not found!");
        }
    }

    public native String stringFromJNI();

    public native void KEYledPower(int state);                  //  key-led power on / off control

    public native int RFIDopen(int cardType);                   //  RFID 카드 connection open
    public native int RFIDread(int cardID, String keyACK);      //  RFID 카드의 cardID 에서 데이터 블럭들을 읽는다
    public native int RFIDwrite(int cardID, String keyACK, String dataSend);
    public native void RFIDclose();

    public native int VIBopen();                                //  각종 진동/변위값 센서의 connection open
    public native int VIBset(int srcID, String dataState);      //  진동 수신 정보 설정
    public native int VIBread(int srcID, int characteristic);   //  srcID 에서 `characteristic` 에 해당하는 각종 속도, 가속도, 변위값을 읽는다
    public native void VIBclose();

    public native int IRTopen(int sensorNum);                   //  적외선 센서의 connection open
    public native int IRTread(int cardID);
    public native void IRTclose();

    public native int RPMopen();
    public native void RPMclose();
}
