/*
 * Finishes a firmware update by sending commit metadata for the base and plugin images and then
 * ending the task. begin runs the Commit step, which builds one metadata entry per supplied
 * firmware and sends them with txUpdateCommit. It then clears the device's update-ready flag and
 * requests the update metadata property back. The device's reply arrives in deviceUpdateMetadata,
 * which schedules Disconnect when a base image was committed and Done otherwise; both paths end in
 * completed().
 */
package com.zenvarix.devicelibrary;

import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

// =============================================================================
public class LBFirmwareUpdateCommitTask extends LBSequentialTask
{
    /**
     * Either field may be null. Each non-null one must hold loaded data, since its data length
     * goes into the metadata.
     */
    LBFirmware baseFirmware;
    LBFirmware pluginFirmware;

    // -------------------------------------------------------------------------
    // -------------------------------------------------------------------------
    class CommitStep
    {
        /**
         * Step numbers passed to step(); they are int constants so they can serve as switch case
         * labels.
         */
        static final int Commit = 0;
        static final int Disconnect = 1;
        static final int Done = 2;
    }

    // -------------------------------------------------------------------------
    public LBFirmwareUpdateCommitTask(LBDevice device, LBFirmware baseFirmware, LBFirmware pluginFirmware) {
        super(device);

        this.baseFirmware = baseFirmware;
        this.pluginFirmware = pluginFirmware;
    }

    // -------------------------------------------------------------------------
    LBDeviceProperties.DeviceUpdateMetadata metadataForFirmware(LBFirmware firmware) {
        LBDeviceProperties.DeviceUpdateMetadata metadata = new LBDeviceProperties.DeviceUpdateMetadata();
        metadata.setType(firmware.getFirmwareType());
        // The flags and the metadata version both follow the encrypted flag.
        metadata.setFlags(firmware.isEncrypted() ? LBConstants.updateFlagsEncrypted : LBConstants.updateFlagsUnEncrypted);
        metadata.setVersion(firmware.isEncrypted() ? LBConstants.updateMetadataVersionEncrypted : LBConstants.updateMetadataVersionUnEncrypted);
        metadata.setRevision(firmware.getRevision());
        metadata.setLength(firmware.getData().length);
        // Current time in milliseconds since the epoch, taken when the commit is built.
        metadata.setTimeInterval(Calendar.getInstance().getTimeInMillis());
        metadata.setDigest(firmware.getDigest());
        metadata.setEncryptedInitialization(firmware.getEncryptedInitialization());
        metadata.setEncryptedDigest(firmware.getEncryptedDigest());
        return metadata;
    }

    // -------------------------------------------------------------------------
    void stepCommit() {
        // When both images are present, base comes before plugin in the list.
        ArrayList<LBDeviceProperties.DeviceUpdateMetadata> metaList = new ArrayList<>();

        if (baseFirmware != null) {
            Timber.i("About to set Metadata For Firmware Base %d", baseFirmware.getRevision());
            metaList.add(metadataForFirmware(baseFirmware));
        }
        if (pluginFirmware != null) {
            Timber.i("About to set Metadata For Firmware Plugin %d", pluginFirmware.getRevision());
            metaList.add(metadataForFirmware(pluginFirmware));
        }

        try {
            Timber.i("Before issuing txUpdateCommit");
            device.txUpdateCommit(metaList);
            // The ready flag is cleared right after the commit is sent, before the device replies.
            device.getProperties().setUpdateReadyFlag(false);

            ArrayList<Byte> propertyList = new ArrayList<>();
            // capability 0x2 (CapabilityEncrypted): the device has update metadata version 2
            // (property 22), as in the hello task; otherwise it has property 9
            if ((device.getProperties().getBaseVersion().getCapabilities() & LBConstants.CapabilityEncrypted) != 0) {
                propertyList.add((byte) LBConstants.PropertyUpdateMetadataV2);
                device.txGetProperty(propertyList);
            } else {
                propertyList.add((byte) LBConstants.PropertyUpdateMetadata);
                device.txGetProperty(propertyList);
            }

        } catch (Exception e) {
            // Any failure here ends the task at once, without waiting for a metadata reply.
            Timber.e("Failed To Commit Firmware. Reason: %s", e.getMessage());
            e.printStackTrace();
            stepDone();
        }
    }

    // -------------------------------------------------------------------------
    void stepDisconnect() {
        // Only reached when a base image was committed; the task completes right after the
        // disconnect is requested.
        device.disconnect();
        stepDone();
    }

    // -------------------------------------------------------------------------
    void stepDone() {
        completed();
    }

    // -------------------------------------------------------------------------
    @Override
    protected void step(int commitStep) {
        switch (commitStep) {
            case CommitStep.Commit:
                stepCommit();
                break;
            case CommitStep.Disconnect:
                stepDisconnect();
                break;
            case CommitStep.Done:
                stepDone();
                break;
        }
    }

    // -------------------------------------------------------------------------
    @Override
    protected void begin() {
      step(CommitStep.Commit);
    }

    // -------------------------------------------------------------------------
    @Override
    public void deviceUpdateMetadata(ArrayList<LBDeviceProperties.DeviceUpdateMetadata> metaReceived) {
        // The received metadata is not inspected; the reply only signals that the commit round
        // trip finished.
        int nextStep = baseFirmware != null ? CommitStep.Disconnect : CommitStep.Done;
        txStep(nextStep);
    }
};
