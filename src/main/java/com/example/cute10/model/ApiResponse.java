/*
 * Holds the success flag of a JSON reply, read by Gson from the "success" key.
 */
package com.example.cute10.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
