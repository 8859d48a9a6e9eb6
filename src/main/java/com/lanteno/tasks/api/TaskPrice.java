package com.lanteno.tasks.api;

/**
 * Estimated price of running a task, the reply of a {@link TaskPriceEstimate} worker.
 */
public class TaskPrice {

    /**
     * This is public and non-final so deserialization can set it after the empty constructor runs.
     */
    public long price;

    //required for deserialization
    @SuppressWarnings("unused")
    TaskPrice() {
    }

    public TaskPrice(long price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "TaskPrice{" +
                "price=" + price +
                '}';
    }
}
