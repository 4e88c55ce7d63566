/*
 * Decodes raw byte payloads from glasses sensors into numbers and feeds them into two
 * sliding-window series. After a series' fifth sample, it posts a SensorDataMessageEvent on the
 * default EventBus for each new sample. The parse methods walk a message from byte 5, decode
 * big-endian values and route each sample, or an IMU vector norm, to addDataToFirstGraph or
 * addDataToSecondGraph. Those append to raw and filtered lists kept in step, report last, min and
 * max, then drop the oldest point once a series outgrows a window chosen by the selected graph.
 */
package com.tallarix.ellcie_mobile_app_driver.ble;

import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Statistic;
import com.tallarix.ellcie_mobile_app_driver.ble.event.SensorDataMessageEvent;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SensorDataStreamManager {
    private static final String TAG = "SensorDataStreamManager";
    private static final double ALPHA = 0.1;

    // Data
    private List<Double> mSensorsDataValues = new ArrayList<>();
    /**
     * Kept the same length as mSensorsDataValues: each add appends one value to both lists, and
     * each trim removes index 0 from both.
     */
    private List<Double> mSensorsDataValuesFiltered = new ArrayList<>();

    /**
     * Second series, fed only when the eye sensor type is IR_LEFT_RIGHT and the channel byte is
     * not 0x0C.
     */
    private List<Double> mSensorsDataValues2 = new ArrayList<>();
    private List<Double> mSensorsDataValuesFiltered2 = new ArrayList<>();

    /**
     * Counts samples added to the first series since the last clear and keeps growing past the
     * window size, so it gates both event posting and trimming.
     */
    private int mSensorsDataCounter = 0;
    private int mSensorsDataCounter2 = 0;
    /**
     * Shared by both series, so with two channels interleaved it counts every point; only clear
     * resets it, clearGraphDatas does not.
     */
    private int mGraphPointsCounter = 0;


    // Graphs
    private SensorEnum mGraphSelected = SensorEnum.getDefault();
    private EyeSensorTypeEnum mEyeSensorType = EyeSensorTypeEnum.getDefault();



    // ------------------------------------------------------ Constructor ------------------------------------------------------

    public SensorDataStreamManager() {

    }

    // ------------------------------------------------------ getters & setters ------------------------------------------------------

    public SensorEnum getGraphSelected() {
        return mGraphSelected;
    }

    public void setGraphSelected(SensorEnum graphSelected) {
        mGraphSelected = graphSelected;
    }

    public EyeSensorTypeEnum getEyeSensorType() {
        return mEyeSensorType;
    }

    public void setEyeSensorType(EyeSensorTypeEnum eyeSensorType) {
        mEyeSensorType = eyeSensorType;
    }

    public List<Double> getSensorsDataValues() {
        return mSensorsDataValues;
    }

    public void setSensorsDataValues(List<Double> sensorsDataValues) {
        mSensorsDataValues = sensorsDataValues;
    }

    public List<Double> getSensorsDataValuesFiltered() {
        return mSensorsDataValuesFiltered;
    }

    public void setSensorsDataValuesFiltered(List<Double> sensorsDataValuesFiltered) {
        mSensorsDataValuesFiltered = sensorsDataValuesFiltered;
    }




    // -------------------------- Parsing -----------------------

    // ------ STREAM : IR
    public void addEyeSensorData(byte channel, byte[] data){
        // The two payload bytes are read big-endian as unsigned, so 0x01 0x02 gives 258.
        long value = this.bytesToLongBig(data);
        Logger.d(TAG, "Eye Sensor value measure :  " + value);
        // With IR_LEFT_RIGHT the channel byte splits samples between the two series; with any
        // other type, every sample goes to the first series.
        if (mEyeSensorType.equals(EyeSensorTypeEnum.IR_LEFT_RIGHT)){
            if (channel == (byte) 0x0C)
                this.addDataToFirstGraph(value);
            else
                this.addDataToSecondGraph(value);
        }
        else
            this.addDataToFirstGraph(value);
    }

    // ------ STREAM : Pressure
    public void addPressureSensorData(byte[] data){
        long value = this.bytesToLongBig(data);
        // Integer division truncates: bytes 0x01 0x86 0xA0 decode to 100000, which becomes 100.
        value = value / 1000;
        Logger.d(TAG, "Pressure value measure :  " + value);
        this.addDataToFirstGraph(value);
    }

    // ------ STREAM : from multiple payload
    public void parseEyeSensor(byte channel, byte[] msg){
        byte[] data;
        // Samples start at byte 5, and each takes two bytes followed by two skipped bytes, so a
        // 13-byte message yields samples at 5-6 and 9-10; each visited index needs index+1 inside
        // msg.
        int index = 5;
        while (index < msg.length)
        {
            data = new byte[]{msg[index], msg[index + 1]};
            addEyeSensorData(channel, data);
            index += 4; // index += nb_channels *2 + 2
        }
    }

    public void parsePressureSensor(byte[] msg){
        byte[] data;
        // Same walk for three-byte samples with a five-byte stride, so a 15-byte message gives
        // samples at 5-7 and 10-12.
        int index = 5;
        while (index < msg.length)
        {
            data = new byte[]{msg[index], msg[index + 1], msg[index + 2]};
            addPressureSensorData(data);
            index += 5; // index += nb_channels *3 + 2
        }
    }

    // ------ STREAM : IMU AG
    public void parseImuAg(byte[] msg){

        // Only IMU_ACCELERO_NORM takes the accelerometer path; every other selected graph, not
        // just IMU_GYRO_NORM, goes to the gyro path.
        if (mGraphSelected.equals(SensorEnum.IMU_ACCELERO_NORM))
            this.parseAcceleroNormFromImuAg(msg);
        else
            this.parseGyroNormFromImuAg(msg);
    }

    /**
     * Reads the two bytes as a signed big-endian short and divides by 100, so 0xFF 0x9C gives -100
     * and then -1.0.
     */
    private double retrieveImuAgValue(byte msg_b1, byte msg_b2){
        byte[] data = new byte[] {msg_b1, msg_b2};
        ByteBuffer bb = ByteBuffer.wrap(data); // big-endian by default
        short num = bb.getShort();
        double value = (double)num / 100;
        return value;
    }

    /**
     * Reads the axes from bytes 5 through 10, so msg needs at least 11 bytes.
     */
    private void parseAcceleroNormFromImuAg(byte[] msg){
        double norm;
        // payload data : x0 : 0x0001, y0 : 0x0002, z0 : 0x0003, x1 : 0x0004, y1 : 0x0005, z1 : 0x0006 -> 1 sample send per channel
        // x0 : <0x05><0x06>, y0 : <0x07><0x08>, z0 : <0x09><0x010> -> acceleration divide by 100
        // payload data : x0 : 0x0001, y0 : 0x0002, z0 : 0x0003, gx0 : 0x0007, gy0 : 0x0008, gz0 : 0x0009 -> 1 sample send per channel

        double x0 = this.retrieveImuAgValue(msg[5], msg[6]); // bytes: <05><06>
        double y0 = this.retrieveImuAgValue(msg[7], msg[8]); // bytes: <07><08>
        double z0= this.retrieveImuAgValue(msg[9], msg[10]); // bytes: <09><10>

        Logger.d(TAG, "x0 : " + x0 + ", " + "y0 : " + y0 + ", " + "z0 : " + z0);
        // Euclidean length of the three axes, so (3, 4, 0) gives 5.0; only this non-negative norm
        // reaches the graph, not the axes.
        norm = Math.sqrt((x0*x0) + (y0*y0)+ (z0*z0));
        Logger.d(TAG, "norm accelero : " + norm);
        this.addDataToFirstGraph(norm);
    }

    /**
     * Reads the axes from bytes 13 through 18, so msg needs at least 19 bytes.
     */
    private void parseGyroNormFromImuAg(byte[] msg){
        double norm;
        // payload data : x0 : 0x0001, y0 : 0x0002, z0 : 0x0003, x1 : 0x0004, y1 : 0x0005, z1 : 0x0006 -> 1 sample send per channel
        // gx0 : <0x0D><0x0E>, gy0 : <0x0F><0x010>, gz0 : <0x11><0x12> -> gyro divide by 100

        double gx0 = this.retrieveImuAgValue(msg[13], msg[14]);
        double gy0 = this.retrieveImuAgValue(msg[15], msg[16]);
        double gz0= this.retrieveImuAgValue(msg[17], msg[18]);

        Logger.d(TAG, "x0 : " + gx0 + ", " + "y0 : " + gy0 + ", " + "z0 : " + gz0);
        norm = Math.sqrt((gx0*gx0) + (gy0*gy0)+ (gz0*gz0));
        Logger.d(TAG, "norm gyro : " + norm);
        this.addDataToFirstGraph(norm);
    }

    // ------ OTHERS
    private long bytesToLongLittle(byte[] bytes) {
        if (bytes.length > 64) {
            return 0; // ou throw Exception
        }
        long ret = 0;
        for (int i=0; i<bytes.length; i++) {
            ret += (bytes[i] & 0xFFL) << (8 * i);
        }
        return ret;
    }

    /**
     * Shifts each unsigned byte in from the right; arrays longer than 64 bytes return 0, and
     * beyond eight bytes the earliest bytes are shifted out of the long.
     */
    private long bytesToLongBig(byte[] bytes) {
        if (bytes.length > 64) {
            return 0; // ou throw Exception
        }
        long ret = 0;
        for (int i=0; i<bytes.length; i++) ret = (ret << 8) + (bytes[i] & 0xFF);
        return ret;
    }

    // ------------------------------------------------ Clear Methods ------------------------------------------------

    /**
     * Clear data.
     */
    public void clearGraphDatas() {
        // Empties both series and their counters but leaves mGraphPointsCounter running, unlike
        // clear below.
        mSensorsDataValues.clear();
        mSensorsDataValuesFiltered.clear();
        mSensorsDataValues2.clear();
        mSensorsDataValuesFiltered2.clear();
        mSensorsDataCounter = 0;
        mSensorsDataCounter2 = 0;
    }

    /**
     * Clear signal of previous values.
     */
    public void clear() {
        mSensorsDataValues.clear();
        mSensorsDataValuesFiltered.clear();
        mSensorsDataValues2.clear();
        mSensorsDataValuesFiltered2.clear();

        mSensorsDataCounter = 0;
        mSensorsDataCounter2 = 0;
        // The only place the shared point counter goes back to zero.
        mGraphPointsCounter = 0;
    }



    // ---------------------------------------------------- Measurements methods --------------------------------------------

    /**
     * Updates signal & computes new different values. It will refresh the UI depending on the number of points received.
     */
    public void addDataToFirstGraph(double dataMeasured) {

        // Add the measurment to the list
        mSensorsDataValues.add(dataMeasured);
        mSensorsDataCounter++;
        mGraphPointsCounter++;

        // Appends the same value to the filtered list so it stays as long as the raw list; the
        // returned value is not used here.
        this.filterSensorDataForFirstGraph(dataMeasured);

        // Shift each measurement value if max size graph reached
        int sizeSliding = 75;
        // Window size per graph: EYE_SENSOR keeps 500 points, the two IMU norms and PRESSURE keep
        // 75, and any other value keeps 50.
        switch (mGraphSelected){
            case EYE_SENSOR:
                sizeSliding = 500;
                break;
            case IMU_ACCELERO_NORM:
                break;
            case IMU_GYRO_NORM:
                break;
            case PRESSURE:
                break;
            default:
                sizeSliding = 50;
                break;
        }

        // Events start with the sixth sample after a clear and then go out on every sample; the
        // event is built before trimming, so its min and max can cover one point beyond the
        // window.
        if(mSensorsDataCounter > 5){
            EventBus.getDefault().post( new SensorDataMessageEvent(true,
                    this.getLastValueFiltered(),
                    mGraphSelected,
                    mEyeSensorType,
                    mGraphPointsCounter,
                    this.getMinValueFiltered(),
                    this.getMaxValueFiltered() ));
        }

        // The counter is never decremented, so once it passes the window every add removes one
        // point: with a window of 75, the 76th sample grows the lists to 76 and this trims them
        // back to 75.
        if(mSensorsDataCounter > sizeSliding){
            mSensorsDataValues.remove(0);
            mSensorsDataValuesFiltered.remove(0);
        }
    }

    public void addDataToSecondGraph(double dataMeasured) {

        mSensorsDataValues2.add(dataMeasured);
        mSensorsDataCounter2++;
        mGraphPointsCounter++;


        this.filterSensorDataForSecondGraph(dataMeasured);

        // Shift each measurement value if max size graph reached
        int sizeSliding = 75;
        switch (mGraphSelected){
            case EYE_SENSOR:
                sizeSliding = 500;
                break;
            case IMU_ACCELERO_NORM:
                break;
            case IMU_GYRO_NORM:
                break;
            case PRESSURE:
                break;
            default:
                sizeSliding = 50;
                break;
        }
        // Mirrors the first series, but the event is flagged false and carries the second series'
        // last, min and max along with the shared point counter.
        if(mSensorsDataCounter2 > 5){
            EventBus.getDefault().post( new SensorDataMessageEvent(false,
                    this.getLastValueFiltered2(),
                    mGraphSelected,
                    mEyeSensorType,
                    mGraphPointsCounter,
                    this.getMinValueFiltered2(),
                    this.getMaxValueFiltered2() ));
        }

        if(mSensorsDataCounter2 > sizeSliding){
            mSensorsDataValues2.remove(0);
            mSensorsDataValuesFiltered2.remove(0);
        }
    }


    /**
     * Returns its input unchanged, and both branches append it, so the filtered list always
     * matches the raw one value for value.
     */
    public double filterSensorDataForFirstGraph(double dataMeasured){
        // Init to first value the data filtered
        if(mSensorsDataValuesFiltered.size() == 0) {
            mSensorsDataValuesFiltered.add(dataMeasured);
            return dataMeasured;
        }
        // No filtering - Identical raw data
        mSensorsDataValuesFiltered.add(dataMeasured);
        return dataMeasured;
    }


    public double filterSensorDataForSecondGraph(double dataMeasured){
        // Init to first value the data filtered
        if(mSensorsDataValuesFiltered2.size() == 0) {
            mSensorsDataValuesFiltered2.add(dataMeasured);
            return dataMeasured;
        }
        // No filtering - Identical raw data
        mSensorsDataValuesFiltered2.add(dataMeasured);
        return dataMeasured;
    }

    // ---------------------------------------------------- Statistics Calculation methods --------------------------------------------

    public double getMinValueFiltered(){
        // Min and max are taken over the filtered lists, which hold the same values as the raw
        // lists.
        return Statistic.getMinimumValue(mSensorsDataValuesFiltered);
    }
    public double getMinValueFiltered2(){
        return Statistic.getMinimumValue(mSensorsDataValuesFiltered2);
    }

    public double getMaxValueFiltered(){
        return Statistic.getMaximumValue(mSensorsDataValuesFiltered);
    }
    public double getMaxValueFiltered2(){
        return Statistic.getMaximumValue(mSensorsDataValuesFiltered2);
    }

    /**
     * get(size - 1) throws IndexOutOfBoundsException on an empty list; the add methods call these
     * only after appending at least six samples, so the list is non-empty there.
     */
    public double getLastValueFiltered() {return mSensorsDataValuesFiltered.get(mSensorsDataValuesFiltered.size() - 1);}
    public double getLastValueFiltered2() {return mSensorsDataValuesFiltered2.get(mSensorsDataValuesFiltered2.size() - 1);}

}
