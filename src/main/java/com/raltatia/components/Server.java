/*
 * Holds one backend server's settings, copied from a ServerBuilder whose package-private fields
 * are filled in first, with isDefault false and marketRadius 5 unless changed. toBase64String
 * turns the whole object into Java serialization bytes encoded as Base64 text. Equality and hash
 * code rely on nameResId alone.
 */
package com.raltatia.components;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public final class Server implements Serializable {

    private int nameResId;

    public String domain;
    public String apiKey;

    private String[] countries;

    boolean isDefault;

    public int marketRadius;

    public Server(ServerBuilder builder) {
        nameResId = builder.nameResId;
        domain = builder.domain;
        apiKey = builder.apiKey;

        // The array is stored by reference, so later changes to the builder's array show through
        // here.
        countries = builder.countries;

        isDefault = builder.isDefault;

        marketRadius = builder.marketRadius;
    }

    public String toBase64String() {
        String str = null;

        try {
            /*
                Serialization
             */
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            // All fields, including domain and apiKey, go into the serialized form.
            os.writeObject(this);

            os.close();


            byte[] rawData = out.toByteArray();
            // Base64.DEFAULT inserts line breaks. The result is null if serialization fails.
            str = Base64.encodeToString(rawData, Base64.DEFAULT);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return str;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Server server = (Server) o;

        // Two servers with the same nameResId are equal even if domain, apiKey or other fields
        // differ; hashCode matches this by returning nameResId.
        if (nameResId != server.nameResId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return nameResId;
    }

    @Override
    public String toString() {
        return "Server{" +
                "mNameResId=" + nameResId +
                ", mDomain='" + domain + '\'' +
                ", mApikey='" + apiKey + '\'' +
                ", mCountries=" + Arrays.toString(countries) +
                ", mDefault=" + isDefault +
                ", mMarketRadius=" + marketRadius +
                '}';
    }

    public static final class ServerBuilder {
        int nameResId;
        String domain;
        String apiKey;

        String[] countries;

        boolean isDefault = false;

        int marketRadius = 5;
    }
}
