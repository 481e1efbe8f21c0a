/*
 * Holds one recorded invocation (its time, kind, method name, JSON arguments, result and optional
 * exception text) and turns it into readable text or a Parcel. Constructors accept either a
 * Throwable, flattened to its full stack-trace string, or stored values where kind and result
 * arrive as enum ordinals and the arguments as JSON text. appendFullInfo builds a multi-line
 * summary from formatArgs, formatReturnValue and formatException, and subclasses change that
 * output by overriding formatArgs and getType. Kind and Result are stored and parcelled by
 * ordinal, so the order of their constants is part of that format.
 */
package de.rendavia.mticket.peer.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.rendavia.mticket.common.GsonParcelUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class InvocationEvent implements Parcelable {

    private final long mTime;
    private final Kind mKind;
    private final String mMethod;
    private final String mException;
    private final JsonElement mArgs;
    private final Result mResult;

    public InvocationEvent(long time, Kind kind, String method, JsonElement args, Result result, String exception) {
        this.mTime = time;
        this.mKind = kind;
        this.mMethod = method;
        this.mException = exception;
        this.mArgs = args;
        this.mResult = result;
    }

    public InvocationEvent(Kind kind, String method, JsonElement args, Result result, Throwable exception) { // time is now
        this.mTime = System.currentTimeMillis();
        this.mKind = kind;
        this.mMethod = method;
        // printStackTrace into a StringWriter turns the class, message, frames and causes into one
        // string with newline-separated lines; formatException later relies on those newlines.
        if (exception != null) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            this.mException = sw.toString();
        } else {
            this.mException = null;
        }
        this.mArgs = args;
        this.mResult = result;
    }

    public InvocationEvent(long time, Kind kind, String method, JsonElement args, Result result, Throwable exception) {
        this.mTime = time;
        this.mKind = kind;
        this.mMethod = method;
        if (exception != null) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            this.mException = sw.toString();
        } else {
            this.mException = null;
        }
        this.mArgs = args;
        this.mResult = result;
    }

    // built from stored values: kind and result as ordinals, args as JSON text
    public InvocationEvent(long time, int kind, String method, String args, int result, String exception) {
        this.mTime = time;
        // Ordinals index straight into values(), so kind 2 gives KIND_CALL, and a value outside 0
        // to 3 throws ArrayIndexOutOfBoundsException.
        this.mKind = Kind.values()[kind];
        this.mMethod = method;
        this.mException = exception;
        // Null text stays null args, while malformed JSON text makes the parser throw.
        this.mArgs = getJson(args);
        this.mResult = Result.values()[result];
    }

    public long getTime() {
        return this.mTime;
    }

    public Kind getKind() {
        return this.mKind;
    }

    public String getMethod() {
        return this.mMethod;
    }

    public JsonElement getArgs() {
        return this.mArgs;
    }

    public Result getResult() {
        return this.mResult;
    }

    public String getException() {
        return this.mException;
    }

    /**
     * withNewLines selects pretty-printed JSON, and null args print as "Arguments: null".
     */
    public CharSequence formatArgs(boolean withNewLines) {
        return "Arguments: " + toJsonStr(mArgs, withNewLines);
    }

    public CharSequence formatReturnValue() {
        return "Result: " + mResult.name();
    }

    /**
     * Called only after hasException, so mException is non-null here. For example,
     * "java.io.IOException: closed\n\tat ..." cut at the first line end gives "Exception:
     * java.io.IOException: closed", and text without a newline is kept whole.
     */
    private String formatException(boolean cutAtFirstLineEnd) {
        String exception = mException;
        if (cutAtFirstLineEnd) {
            int firstLineEndIndex = exception.indexOf("\n");
            if (firstLineEndIndex >= 0) {
                exception = exception.substring(0, firstLineEndIndex);
            }
        }
        return "Exception: " + exception;
    }

    private boolean hasException() {
        // An empty string counts as no exception, so no Exception line is appended for it.
        return mException != null && mException.length() > 0;
    }

    public void appendFullInfo(StringBuilder sb, boolean pretty) {
        // Date is appended through its toString, which uses the default time zone.
        sb.append("Time: ").append(new Date(mTime));
        sb.append("\nMethod: ").append(mMethod);
        sb.append("\n").append(formatArgs(pretty));
        sb.append("\n").append(formatReturnValue());
        if (hasException()) {
            // Compact output keeps only the first line of the trace, while pretty output keeps the
            // full trace.
            sb.append("\n").append(formatException(!pretty));
        }
    }
    
    protected static JsonElement getJson(String jsonText) {
        if (jsonText == null) {
            return null;
        }
        JsonParser parser = new JsonParser();
        return parser.parse(jsonText);
    }
    
    /**
     * A fresh Gson is built per call, and null yields the literal "null", matching JSON's own
     * spelling.
     */
    public static String toJsonStr(JsonElement json, boolean prettyPrinting) {
        if (json == null) {
            return "null";
        }
        GsonBuilder gsonb = new GsonBuilder();
        if (prettyPrinting) {
            gsonb.setPrettyPrinting();
        }
        Gson gson = gsonb.create();
        return gson.toJson(json);
    }

    public enum Kind {
        KIND_TEST,
        KIND_ACTIVITY,
        KIND_CALL,
        KIND_CALLBACK
    }

    public enum Result {
        RESULT_SUCCESS,
        RESULT_FAIL,
        RESULT_EXCEPTION
    }

    public enum Type {
        TYPE_DEFAULT,
        TYPE_PRODUCT
    }

    /**
     * Subclasses override this so callers can tell event kinds apart without instanceof.
     */
    public Type getType() {
        return Type.TYPE_DEFAULT;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one method without
     * the other misreads every later field.
     */
    public InvocationEvent(Parcel p) {
        mTime = p.readLong();
        mKind = Kind.values()[p.readInt()];
        mMethod = p.readString();
        mException = p.readString();
        mArgs = GsonParcelUtils.readFromParcel(p);
        mResult = Result.values()[p.readInt()];
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(mTime);
        p.writeInt(mKind.ordinal());
        p.writeString(mMethod);
        p.writeString(mException);
        GsonParcelUtils.writeToParcel(mArgs, p);
        p.writeInt(mResult.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InvocationEvent> CREATOR = new Parcelable.Creator<InvocationEvent>() {
        @Override
        public InvocationEvent createFromParcel(Parcel p) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InvocationEvent[] newArray(int size) {
            return new InvocationEvent[size];
        }
    };
}
