/*
 * Stand-in for the exocr ID-card OCR camera SDK (a device): the result of one ID-card scan, with
 * the field names the app reads (n side, o number, p name, q sex, r address, s nation, t birthday).
 */
package exocr.exocrengine;

import android.os.Parcel;
import android.os.Parcelable;

public class EXIDCardResult implements Parcelable {
    /** 1 = front side (the side with name and number), 2 = back side */
    public int n;
    /** ID number */
    public String o;
    /** name */
    public String p;
    /** sex */
    public String q;
    /** address */
    public String r;
    /** nation */
    public String s;
    /** birthday */
    public String t;

    public EXIDCardResult() {
    }

    protected EXIDCardResult(Parcel in) {
        n = in.readInt();
        o = in.readString();
        p = in.readString();
        q = in.readString();
        r = in.readString();
        s = in.readString();
        t = in.readString();
    }

    /** the whole recognised text */
    public String c() {
        return "姓名:" + p + "\n性别:" + q + "\n民族:" + s + "\n出生:" + t + "\n住址:" + r
                + "\n公民身份号码:" + o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(n);
        dest.writeString(o);
        dest.writeString(p);
        dest.writeString(q);
        dest.writeString(r);
        dest.writeString(s);
        dest.writeString(t);
    }

    public static final Creator<EXIDCardResult> CREATOR = new Creator<EXIDCardResult>() {
        @Override
        public EXIDCardResult createFromParcel(Parcel in) {
            return new EXIDCardResult(in);
        }

        @Override
        public EXIDCardResult[] newArray(int size) {
            return new EXIDCardResult[size];
        }
    };
}
