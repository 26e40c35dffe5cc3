package com.zenvarix.devicelibrary;

import java.util.ArrayList;

import timber.log.Timber;

/*
  The Bluetooth queue class. It maintains an ordered set of bluetooth operations related to
 any and all bluetooth hosts. Operations are placed in the queue by host services and removed
 upon completion. This ensures that only one service will be using the bluetooth interface at
 any one time. Note that operations for all hosts are placed in the same queue, so they are
 performed one after another.
 */

class LBBluetoothQueue {
    /**
     * Each operation keeps its device so removeOperations can drop all the work for one device.
     */
    abstract static class Operation implements Runnable {
        // maintain a reference to the bluetooth device to allow operations to be removed by owner
        LBDeviceBLE device;

        Operation(final LBDeviceBLE device) {
            super();
            this.device = device;
        }
    }

    // the queue itself
    ArrayList<Operation> operations = new ArrayList<>();

    LBBluetoothQueue() {
        super();
    }

    /**
     * Only the operation at the head runs; later ones wait until nextOperation removes the head.
     */
    void addOperation(Operation operation) {
        // add a new item to the end of the queue
        operations.add(operation);

        // and start it if it's the only one in the queue
        if (operations.size() == 1) {
            // This runs synchronously, so the head operation may call back into the queue before
            // addOperation returns.
            operation.run();
        }
    }

    void removeOperations(final LBDeviceBLE device) {
        // remove any operations for a host being unconfigured or disconnected
        boolean headRemoved = !operations.isEmpty() && operations.get(0).device == device;
        for (Operation operation : new ArrayList<>(operations)) {
            // Devices are matched by reference, not by equals.
            if (operation.device == device) {
                operations.remove(operation);
            }
        }

        // a removed head never calls nextOperation, so the new head is started here
        if (headRemoved && !operations.isEmpty()) {
            operations.get(0).run();
        }
    }

    /**
     * Called when the head operation finishes; it drops the head and then starts the next one.
     */
    void nextOperation() {
        if (operations.size() < 1) {
            Timber.d("nextOperation: precondition failed");
            return;
        }

        // remove top element of the queue
        operations.remove(0);

        // and start a new one if appropriate
        if (!operations.isEmpty()) {
            Runnable operation = operations.get(0);
            operation.run();
        }
    }
}
