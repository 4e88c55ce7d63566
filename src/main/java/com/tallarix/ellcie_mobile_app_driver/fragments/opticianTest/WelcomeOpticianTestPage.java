/*
 * Shows the welcome screen of the optician test. It sets the toolbar back text, lists three
 * instructions with check icons, and hands the start tap to OpticianTestController, which owns
 * what happens next. The page holds no test state itself. It implements IEllcieEventSubscriber,
 * but every callback body is empty, so no glasses event changes this screen.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.controllers.OpticianTestController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest.adapter.InstructionsOpticianTestAdapter;
import com.tallarix.ellcie_mobile_app_driver.model.opticianTest.InstructionOpticianTest;

import java.util.ArrayList;
import java.util.List;

public class WelcomeOpticianTestPage extends BaseFragment implements IEllcieEventSubscriber {

    private static final String TAG = "WelcomeOpticianTest";
    private InstructionsOpticianTestAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout must contain the start button and recycler ids that onViewCreated looks up,
        // because their findViewById results are used without null checks.
        return inflater.inflate(R.layout.page_welcome_optician_test, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the toolbar and back label before the list is built. The running test page sets the
        // same back string, so the label reads the same on both pages.
        getMainActivity().animateToolbarSetting(true);
        getMainActivity().setTextBack(getString(R.string.back_message_welcome_optician_test), true);

        // START TEST BUTTON
        view.findViewById(R.id.begin_optician_test_welcome_page).setOnClickListener(
                new View.OnClickListener() {
                    // The tap only asks the controller to switch the glasses to blink acquisition,
                    // and this page does not navigate here.
                    @Override
                    public void onClick(View view) {
                        // Tell controller to change blink acquisition mode
                        OpticianTestController.getInstance(getHomeActivity()).startBlinkAcquisition();
                    }
                }
        );

        // INSTRUCTIONS LIST
        RecyclerView recyclerView = view.findViewById(R.id.recycler_optician_instructions_welcome_page);
        // A vertical LinearLayoutManager is set before the adapter, because a RecyclerView without
        // a layout manager lays out no rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Holds three fixed instructions with the same check icon. Adding a line here needs one
        // more string resource and adds one row.
        List<InstructionOpticianTest> listInstruction = new ArrayList<>();
        listInstruction.add(new InstructionOpticianTest(getString(R.string.optician_instruction_message_1), R.drawable.check_white));
        listInstruction.add(new InstructionOpticianTest(getString(R.string.optician_instruction_message_2), R.drawable.check_white));
        listInstruction.add(new InstructionOpticianTest(getString(R.string.optician_instruction_message_3), R.drawable.check_white));
        mAdapter = new InstructionsOpticianTestAdapter(listInstruction, getActivity());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // There is nothing to release here, because this class registers no listener of its own in
        // the lifecycle shown.
        super.onDestroyView();
    }

    //------------------------------------------------------------------------
    // NOTIFY FOR ELLCIE CONNECTION AND DEVICE STATE - IEllcieEventSubscriber
    //------------------------------------------------------------------------

    @Override
    public void onConnectionState(Intent i) {
    }

    /**
     * Device ready, risk, battery and the other Intent callbacks below are left empty, so this
     * page ignores them while open.
     */
    @Override
    public void onDeviceReady(Intent i) {
    }

    @Override
    public void onRiskLevel(Intent i) {
    }

    @Override
    public void onBatteryLevel(Intent i) {
    }

    @Override
    public void onBatteryTemperatureReceived(Intent i) {
    }

    /**
     * Unlike most callbacks, this one receives the charging state as a plain boolean, and it is
     * ignored too.
     */
    @Override
    public void onBatteryPowerStateReceived(boolean isCharging) {

    }

    @Override
    public void onWarning(Intent i) {
    }

    @Override
    public void onError(Intent i) {
    }

    @Override
    public void onHardwareFault(Intent i) {
    }

    @Override
    public void onSoftwareError(Intent i) {
    }

    @Override
    public void onShutdownInitiated(Intent i) {
    }

    @Override
    public void onRebootInitated(Intent i) {
    }

    /**
     * This callback has no action either, so the page does nothing of its own when the app is
     * asked to close.
     */
    @Override
    public void onEllcieAppHaveToBeKilled() {
    }

    @Override
    public void onConnectionError(Intent i) {
    }

    @Override
    public void onAmbientTemperature(Intent i) {

    }

    @Override
    public void onAmbientPressure(Intent i) {

    }

    @Override
    public void onAmbientHumidity(Intent i) {

    }

    @Override
    public void onAmbientLightReceived(Intent i) {

    }

    @Override
    public void onPedometerValueReceived(Intent i) {

    }

    @Override
    public void onSilentModeReceived(Intent i) {
    }

    @Override
    public void onFindMyPhoneReceived(Intent i) {

    }

    @Override
    public void onOtaFirebase(Intent i) {
    }

    @Override
    public void onTripStatusChanged(Intent i) {

    }

    @Override
    public void onGlassesReadyForUser() {

    }

    @Override
    public void onTripStatusReceived(Intent i) {

    }

    @Override
    public void onFirmwareRevision(Intent i) {
    }

    @Override
    public void onSerialNumber(Intent i) {
    }

    @Override
    public void onBondState(Intent i) {
    }

    /**
     * This is the last empty callback. With it every method of the interface is implemented, yet
     * none of them reacts.
     */
    @Override
    public void onBatteryValueInitiated(){

    }
}
