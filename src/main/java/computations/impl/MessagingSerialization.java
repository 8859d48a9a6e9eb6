/*
 * Turns messaging payloads into strings and back in three independent ways: Java serialization
 * wrapped in Base64, gzip text wrapped in Base64, and Gson with MSSpectrum adapters. Each pair is
 * the inverse of the other, no state is shared, and every IOException is rethrown unchecked.
 */
package computations.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.SpectrumType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class MessagingSerialization {

    public static final String SPECTRUM_TYPE = "spectrumType";
    public static final String DATA_TYPE = "dataType";
    public static final String RTS = "rts";
    public static final String MZS = "mzs";
    public static final String INTENSITIES = "intensities";
    public static final String REDUCED_INDEXES = "reducedIndexes";

    /**
     * Builds a new Gson on every call; serializeSpecialFloatingPointValues lets NaN or infinite
     * intensities be written, which Gson otherwise refuses with IllegalArgumentException.
     */
    public static Gson gson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(MSSpectrum.class, new MSSpectrumSerializer());
        gsonBuilder.registerTypeAdapter(MSSpectrum.class, new MSSpectrumDeserializer());
        return gsonBuilder.serializeSpecialFloatingPointValues().create();
    }

    /**
     * Writes the object graph with Java serialization and Base64-encodes the bytes; a value that
     * is not Serializable fails with NotSerializableException, wrapped in a RuntimeException.
     */
    public static String serialize(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Closing flushes the object stream's buffered bytes into baos, so it must come before
            // toByteArray.
            oos.close();
            return new String(Base64.encodeBase64(baos.toByteArray()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses serialize; expectedType is not consulted and the cast is unchecked, so a mismatched
     * type surfaces as ClassCastException where the caller uses the result.
     */
    public static <T> T deserialize(String source, Class<T> expectedType){
        try {

            byte[] data = Base64.decodeBase64(source.getBytes(Charset.forName("UTF-8")));
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(data));
            Object o = ois.readObject();
            ois.close();
            return (T) o;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null and empty strings unchanged, otherwise gzips the text and Base64-encodes it;
     * for example compress("") gives "" without touching gzip.
     */
    public static String compress(String source) {
            if (source == null || source.length() == 0) {
                return source;
            }
            try {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                // getBytes uses the platform default charset and decompress decodes with the
                // default too, so a round trip is exact only when both sides share that default.
                gzip.write(source.getBytes());
                // Closing writes the gzip trailer; reading the bytes before this would yield an
                // incomplete gzip stream.
                gzip.close();
                byte[] bytes = out.toByteArray();
                return new String(Base64.encodeBase64(bytes));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Inverse of compress with the same null and empty passthrough; input that is not gzip
         * data makes GZIPInputStream throw ZipException, rethrown as RuntimeException.
         */
        public static String decompress(String source) {
            if (source == null || source.length() == 0) {
                return source;
            }
            try {
                byte[] decodedBytes = Base64.decodeBase64(source.getBytes());
                ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
                GZIPInputStream gzis = new GZIPInputStream(bais);
                InputStreamReader reader = new InputStreamReader(gzis);
                BufferedReader in = new BufferedReader(reader);
                int readed;
                StringBuilder resultBuilder = new StringBuilder();
                while ((readed = in.read()) != -1) {
                    resultBuilder.append((char) readed);
                }
            return resultBuilder.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * Writes both enums by name and the rts, mzs and intensities arrays through the context as
     * JSON arrays.
     */
    public static class MSSpectrumSerializer implements JsonSerializer<MSSpectrum> {

        @Override
        public JsonElement serialize(MSSpectrum src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(SPECTRUM_TYPE, src.getSpectrumType().name());
            jsonObject.addProperty(DATA_TYPE, src.getDataType().name());
            jsonObject.add(RTS, context.serialize(src.getRts()));
            jsonObject.add(MZS, context.serialize(src.getMzs()));
            jsonObject.add(INTENSITIES, context.serialize(src.getIntensities()));
            return jsonObject;
        }
    }

    /**
     * Reads back the serializer's keys: a missing key gives null and a NullPointerException at
     * getAsString, and an unknown enum name makes valueOf throw IllegalArgumentException.
     */
    public static class MSSpectrumDeserializer implements JsonDeserializer<MSSpectrum> {

        @Override
        public MSSpectrum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement spectrumTypeJson = jsonObject.get(SPECTRUM_TYPE);
            String spectrumTypeString = spectrumTypeJson.getAsString();
            SpectrumType spectrumType = SpectrumType.valueOf(SpectrumType.class, spectrumTypeString);

            JsonElement dataTypeJson = jsonObject.get(DATA_TYPE);
            String dataTypeString = dataTypeJson.getAsString();
            DataType dataType = DataType.valueOf(DataType.class, dataTypeString);

            int[] rts = context.deserialize(jsonObject.get(RTS), int[].class);
            int[] mzs = context.deserialize(jsonObject.get(MZS), int[].class);
            float[] intensities = context.deserialize(jsonObject.get(INTENSITIES), float[].class);
            return new MSSpectrum(spectrumType, rts, mzs, intensities, dataType);

        }
    }
}
