/*
 * Watches a stream of int samples for a fall of more than 30 below the most recent peak, and
 * signals each such fall once through add's return value. The fields carry the trend between
 * calls, so one instance must receive one stream in order.
 */
package com.elririo.bluetoothconnect.utill;

public class DistractedUtill {

    public final String TAG=DistractedUtill.class.getSimpleName();
    public int maximum1=-1;
    public int minimum1=-1;
    public int lastData=-1;
    public boolean isLastUp=true;
    public boolean isOnDistracting;



    /**
     * Example input 50, 80, 60, 45, 40, 50. The 50 is only stored, and 80 is a rise. At 60, the
     * previous rise makes 80 the peak, and 80-60=20 gives false. At 45, 80-45=35 gives true and
     * resets the peak to -1. At 40, -1-40 is below 30, so false. The final 50 rises and clears
     * isOnDistracting.
     */
    public  boolean add(int data){
        boolean addResult=false;
        if(lastData==-1){
            lastData=data;
            return  false;
        }
        if(data>lastData){
            if(isLastUp==true||isOnDistracting==true){

            }else{
                minimum1=lastData;
            }
            isLastUp=true;
            isOnDistracting=false;

        }else if(data<lastData){
            // A fall right after a rise makes lastData a peak only if it beats the current one, so
            // a lower later peak keeps the older, higher one as the reference.
            if(isLastUp==true&&maximum1<lastData){
                maximum1=lastData;
            }
            isLastUp=false;
            // 从峰值下降超过30视为分心
            if((maximum1-data)>30&&isOnDistracting==false){
                addResult=true;
                isOnDistracting=true;
                maximum1=-1;
                minimum1=-1;
            }
        }
        lastData=data;
        return addResult;
    }


    public int getLastData() {
        return lastData;
    }



}
