/*
 * Copies loaded base and plugin firmware images into device EEPROM, rewriting only the sectors
 * whose CRC differs. The task walks numbered steps: it asks the device for the sector CRCs of each
 * image and compares them with CRCs of the local sector data. It then erases the differing sectors
 * and sends their pages one at a time, each next page on a deviceUpdateTransfer callback. Finally
 * it reads the CRCs again and completes. The step field, set in step(), tells deviceUpdateGetCRCs
 * which image a CRC reply belongs to. Progress is counted in pages and goes to an optional
 * Observer, and device observers get deviceUpdateReady only when the confirming CRCs all match.
 */
package com.zenvarix.devicelibrary;

import java.util.ArrayList;

import timber.log.Timber;

// =============================================================================
public class LBFirmwareUpdateTransferTask extends LBSequentialTask
{
    LBFirmware baseFirmware;
    LBFirmware pluginFirmware;

    /**
     * Differing sectors for each image, rebuilt on every CRC reply for that image; null while that
     * image is null or not yet queried.
     */
    UpdateWork baseWork;
    UpdateWork pluginWork;

    Observer observer;

    /**
     * Base sectors followed by plugin sectors, flattened by calculateTotalWork.
     * txTransferNextBlock clears page bits in these same sector objects.
     */
    ArrayList<UpdateSector> updateSectors;
    /**
     * Current step number; callbacks read it to tell which phase they are answering.
     */
    int step = 0;
    int totalSectors = 0;
    /**
     * Pages counted as done, including every page of the sectors that already matched.
     */
    int upToDateBlocks = 0;

    // -------------------------------------------------------------------------
    // -------------------------------------------------------------------------
    static final int GetSectorCRCsForBase = 0;
    static final int GetSectorCRCsForPlugin = 1;
    static final int Erase = 2;
    static final int Transfer = 3;
    static final int ConfirmCRCsForBase = 4;
    static final int ConfirmCRCsForPlugin = 5;
    static final int Done = 6;

    public LBFirmwareUpdateTransferTask(LBDevice device, LBFirmware baseFirmware, LBFirmware pluginFirmware) {
        super(device);
        this.baseFirmware = baseFirmware;
        this.pluginFirmware = pluginFirmware;
        // Each non-null image must already have data, since its data length is read here. Example:
        // with a sector size of 4096, 10000 bytes of base data give 3 sectors.
        this.totalSectors = sectorsForFirmware(baseFirmware) + sectorsForFirmware(pluginFirmware);
    }

    // -------------------------------------------------------------------------
    // Receives transfer progress updates
    // -------------------------------------------------------------------------
    public interface Observer {
        /**
         * The value is the fraction from getProgress, for example 0.5 at halfway, not a value
         * scaled to 100.
         */
        public void firmwareUpdateTransferProgress(double percentComplete);
    }

    public void setFirmwareUpdateTransferObserver(LBFirmwareUpdateTransferTask.Observer observer) {
        this.observer = observer;
    }

    public LBFirmwareUpdateTransferTask.Observer getFirmwareUpdateTransferObserver() {
        return this.observer;
    }

    // -------------------------------------------------------------------------
    static int sectorsForFirmware(LBFirmware firmware) {
        return (firmware==null) ? 0 : ((firmware.getData().length + LBConstants.EEPROMSectorSize - 1) / LBConstants.EEPROMSectorSize);
    }

    // -------------------------------------------------------------------------
    double getProgress() {

        double upToDate = upToDateBlocks;
        double total = (double) totalSectors * LBConstants.EEPROMPagesPerSector;
        // With no images, total is 0 and the division gives NaN.
        return upToDate / total;
    }

    // -------------------------------------------------------------------------
    void updateProgress() {
        double percentComplete = getProgress();
        if (observer != null) {
            observer.firmwareUpdateTransferProgress(percentComplete);
        }
    }

    // -------------------------------------------------------------------------
    class UpdateSector {
        int eepromAddress;
        byte []data;
        int eepromCrc;
        int firmwareCrc;
        /**
         * One bit per page still to send; bit i is the page at offset i * EEPROMPageSize.
         */
        int transferBlocks;
    }

    // -------------------------------------------------------------------------
    class UpdateWork {
        ArrayList<UpdateSector> updateSectors = new ArrayList<>();
    }

    // -------------------------------------------------------------------------
    void txGetSectorCRCs(LBFirmware firmware) {
        // A null image is skipped by advancing to the next step without asking the device.
        if (firmware == null) {
            step += 1;
            txStep(step);
        } else {
            int eepromAddress = firmware.getEEPROMAddress();
            int sectorSize = LBConstants.EEPROMSectorSize;
            // Ceiling division, as in sectorsForFirmware; the device answers through
            // deviceUpdateGetCRCs.
            int sectorCount = (firmware.getData().length + LBConstants.EEPROMSectorSize - 1) / LBConstants.EEPROMSectorSize;
            device.txUpdateGetCRCs(eepromAddress, sectorSize, sectorCount);
        }
    }

    // -------------------------------------------------------------------------
    void txEraseSectors(UpdateWork work) {
        if (work != null) {
            for (UpdateSector sector : work.updateSectors) {
                if (sector.eepromCrc != sector.firmwareCrc) {
                    // Erase commands for all differing sectors go out back to back, and step()
                    // moves on to Transfer without awaiting a reply.
                    device.txUpdateErase(sector.eepromAddress, LBConstants.EEPROMSectorSize);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    boolean txTransferNextBlock()
    {
        // Finds the first pending page (lowest sector first, then lowest page within it), sends
        // it, clears its bit and returns true; false means nothing is left. Sending one page per
        // call means the next page goes out only after deviceUpdateTransfer fires.
        for (UpdateSector sector : updateSectors) {
            int bits = sector.transferBlocks;
            if (bits != 0) {
                for (int i = 0; i < LBConstants.EEPROMPagesPerSector; i++) {
                    int mask = 1 << i;
                    if ((bits & mask) != 0) {
                        int address = sector.eepromAddress + i * LBConstants.EEPROMPageSize;
                        byte []data = new byte[LBConstants.EEPROMPageSize];
                        // sector.data always holds a full sector, so every page slice is in range,
                        // even for a padded last sector.
                        System.arraycopy(sector.data, i * LBConstants.EEPROMPageSize, data, 0, LBConstants.EEPROMPageSize);
                        device.txUpdateTransfer(address, data);

                        sector.transferBlocks &= ~mask;
                        upToDateBlocks += 1;
                        updateProgress();

                        return true;
                    }
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    UpdateWork getUpdateSectors(LBFirmware firmware, int []firmwareCrcs) {
        int offset = 0;
        UpdateWork work = new UpdateWork();
        byte []firmwareData = firmware.getData();

        // Walks the device CRCs in sector order; any CRCs past the end of the image are ignored
        // because of the break below.
        for (int eepromCrc: firmwareCrcs) {
            if (offset >= firmwareData.length) {
                break;
            }

            byte[] sectorData = new byte[LBConstants.EEPROMSectorSize];

            if (offset + LBConstants.EEPROMSectorSize <= firmwareData.length) {
                System.arraycopy(firmwareData, offset, sectorData, 0, LBConstants.EEPROMSectorSize);
            } else {
                int length = firmwareData.length - offset;
                System.arraycopy(firmwareData, offset, sectorData, 0, length);
                // A short last sector is padded with 0xFF bytes so its CRC covers a full sector.
                // Example: with a sector size of 4096 and 10000 bytes, the third sector holds 1808
                // real bytes and 2288 bytes of 0xFF.
                for (int i = length; i < LBConstants.EEPROMSectorSize; i++) {
                    sectorData[i] = -1;
                }
            }

            UpdateSector sector = new UpdateSector();
            sector.eepromAddress = firmware.getEEPROMAddress() + offset;
            sector.data = sectorData;
            sector.eepromCrc = eepromCrc;
            sector.firmwareCrc = LBCRC.computeCRC(sectorData, sectorData.length);
            Timber.d("Expected EEPROM CRC: %d", sector.eepromCrc);
            Timber.d("Calculated firmware CRC: %d", sector.firmwareCrc);

            if (sector.eepromCrc != sector.firmwareCrc) {
                // 0xFFFF marks pages 0 to 15 for transfer; txTransferNextBlock tests only the bits
                // below EEPROMPagesPerSector.
                sector.transferBlocks = 0xFFFF;
                work.updateSectors.add(sector);
            }
            offset += LBConstants.EEPROMSectorSize;
        }
        return work;
    }

    // -------------------------------------------------------------------------
    @Override
    public void deviceUpdateGetCRCs(int eepromAddress, int sectorSize, int[] sectorCRCs) {
        // The current step decides which image the reply belongs to. Replies in the confirm steps
        // overwrite the work from the first pass.
        if (baseFirmware != null && (step == GetSectorCRCsForBase || step == ConfirmCRCsForBase)) {
            baseWork = getUpdateSectors(baseFirmware, sectorCRCs);
        }
        if (pluginFirmware != null && (step == GetSectorCRCsForPlugin || step == ConfirmCRCsForPlugin)) {
            pluginWork = getUpdateSectors(pluginFirmware, sectorCRCs);
        }

        calculateTotalWork();
        step += 1;
        txStep(step);
    }

    // -------------------------------------------------------------------------
    void calculateTotalWork() {
        updateSectors = new ArrayList<>();
        if (baseWork != null) {
            updateSectors.addAll(baseWork.updateSectors);
        }
        if (pluginWork != null) {
            updateSectors.addAll(pluginWork.updateSectors);
        }

        // Example: 10 sectors in total, 3 of them differing, and 16 pages per sector give 7 * 16 =
        // 112 of 160 pages, so progress starts at 0.7.
        upToDateBlocks = (totalSectors - updateSectors.size()) * LBConstants.EEPROMPagesPerSector;
    }

    // -------------------------------------------------------------------------
    void doTransfer() {
        boolean done = txTransferNextBlock();
        if (!done) {
            // When nothing is left to send, progress is set to full and the flow jumps to the
            // confirm steps.
            upToDateBlocks = totalSectors*LBConstants.EEPROMPagesPerSector;
            updateProgress();
            step = ConfirmCRCsForBase;
            txStep(step);
        }
    }

    // -------------------------------------------------------------------------
    void stepGetSectorCRCsForBase() {
        txGetSectorCRCs(baseFirmware);
    }

    // -------------------------------------------------------------------------
    void stepGetSectorCRCsForPlugin() {
        txGetSectorCRCs(pluginFirmware);
    }

    // -------------------------------------------------------------------------
    void stepErase() {
        txEraseSectors(baseWork);
        txEraseSectors(pluginWork);
    }

    // -------------------------------------------------------------------------
    void stepTransfer() {
        // Progress is reported once before the first page, so the observer sees the share of
        // sectors that already match.
        updateProgress();
        doTransfer();
    }

    // -------------------------------------------------------------------------
    void stepConfirmCRCsForBase() {
        txGetSectorCRCs(baseFirmware);
    }

    // -------------------------------------------------------------------------
    void stepConfirmCRCsForPlugin() {
        txGetSectorCRCs(pluginFirmware);
    }

    // -------------------------------------------------------------------------
    void stepDone() {
        // completed() runs before the ready check, so the task reports completion before device
        // observers hear deviceUpdateReady.
        completed();
        // Rebuilt from the confirm-pass CRCs; the update is ready only when no sector is still stale.
        calculateTotalWork();
        if (updateSectors.isEmpty()) {
            Timber.d(" Firmware Update Transfer Successful. Notifying deviceUpdateReady");
            device.getProperties().setUpdateReadyFlag(true);
            for (LBDeviceObserver observer : device.observers) {
                observer.deviceUpdateReady(device, baseFirmware, pluginFirmware);
            }
        } else {
            // At this point upToDateBlocks holds only the pages of sectors that matched on the
            // confirm pass.
            Timber.e("Firmware update did not complete transfer for blocks = %d", upToDateBlocks);
        }
    }

    // -------------------------------------------------------------------------
    @Override
    public void deviceUpdateTransfer() {
        // Each transfer callback restarts the timer, then sends the next page or moves on to
        // confirmation.
        startTimer();
        doTransfer();
    }

    // -------------------------------------------------------------------------
    @Override
    protected void step(int stepReceived) {
        Timber.d("step: %d", stepReceived);
        // Stored so deviceUpdateGetCRCs and the step increments elsewhere continue from this step.
        step = stepReceived;

        switch (step) {
            case GetSectorCRCsForBase:
                stepGetSectorCRCsForBase();
                break;

            case GetSectorCRCsForPlugin:
                stepGetSectorCRCsForPlugin();
                break;

            case Erase:
                stepErase();
                // Erase has no reply to wait for, so it advances straight to Transfer.
                step += 1;
                txStep(step);
                break;

            case Transfer:
                stepTransfer();
                break;

            case ConfirmCRCsForBase:
                stepConfirmCRCsForBase();
                break;

            case ConfirmCRCsForPlugin:
                stepConfirmCRCsForPlugin();
                break;

            case Done:
                stepDone();
                break;

        }
    }

    // -------------------------------------------------------------------------
    @Override
    protected void begin() {
        step(GetSectorCRCsForBase);
    }
};
