/*
 * Holds a version of two to four numeric fields, where -1 marks an absent build or revision, and
 * orders, compares and formats such versions. The numeric constructors clamp negative inputs to
 * zero, while the string constructor parses dot-separated fields and reports any malformed input
 * as a NumberFormatException.
 */
package mitavo.analytics.monitor;

public class Version {
    private int _Build;
    private int _Major;
    private int _Minor;
    private int _Revision;

    public Version(int major, int minor) {
        _Build = -1;
        _Revision = -1;
        _Major = Math.max(0, major);
        _Minor = Math.max(0, minor);
    }

    public Version(int major, int minor, int build) {
        _Revision = -1;
        _Major = Math.max(0, major);
        _Minor = Math.max(0, minor);
        _Build = Math.max(0, build);
    }

    public Version(int major, int minor, int build, int revision) {
        _Major = Math.max(0, major);
        _Minor = Math.max(0, minor);
        _Build = Math.max(0, build);
        _Revision = Math.max(0, revision);
    }

    public Version(String version) throws NumberFormatException {
		try {
			if (version==null)
				throw new NumberFormatException("Cannot construct version from null string");
			String[] fields = version.split("\\.");
			int len = fields.length;
			// For example "1" and "1.2.3.4.5" are rejected, while "1.2" leaves build and revision
			// at -1.
			if (len < 2 || len > 4)
			throw new NumberFormatException("The string '" + version + "' does not conform to the format major.minor[.build[.revision]]");

			String str = fields[0];
			int index;
			// Leading non-digit characters of the major field are skipped
			for (index = 0; index < str.length(); index++){
				if (Character.isDigit(str.charAt(index))){
					if (index != 0)
						str = str.substring(index);
					break;
				}
			}
			_Major = Integer.parseInt(str);
			_Minor = Integer.parseInt(fields[1]);
			_Build = len > 2 ? Integer.parseInt(fields[2]) : -1;
			_Revision = len > 3 ? Integer.parseInt(fields[3]) : -1;
		} catch (NumberFormatException nfe){
			throw nfe;
		} catch (Exception e) {
			throw new NumberFormatException("Cannot parse the string '" + version + "' to a version in the format major.minor[.build[.revision]]");
		}
    }

    /**
     * Fields are compared in the order major, minor, build, revision; a null argument counts as
     * smaller, giving 1.
     */
    public int CompareTo(Version that) {
        if (that == null) {
            return 1;
        }
        if (_Major != that._Major) {
            if (_Major > that._Major) {
                return 1;
            }
            return -1;
        }
        if (_Minor != that._Minor) {
            if (_Minor > that._Minor) {
                return 1;
            }
            return -1;
        }
        // An absent build is -1, so 1.2 sorts before 1.2.0 and the two are not equal.
        if (_Build != that._Build) {
            if (_Build > that._Build) {
                return 1;
            }
            return -1;
        }
        if (_Revision == that._Revision) {
            return 0;
        }
        if (_Revision > that._Revision) {
            return 1;
        }
        return -1;
    }

    boolean Equals(Version that) {
        return CompareTo(that) == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Version) && (CompareTo((Version) obj) == 0);
    }

    public int getBuild() {
        return this._Build;
    }

    public int getMajor() {
        return this._Major;
    }

    public int getMinor() {
        return this._Minor;
    }

    public int getRevision() {
        return _Revision;
    }

    @Override
    public String toString() {
        if (_Build == -1) {
            return toString(2);
        }
        if (_Revision == -1) {
            return toString(3);
        }
        return toString(4);
    }

    /**
     * Counts above four give the same choice as toString(), negative counts give an empty string,
     * and asking for more fields than are present prints only those present, so toString(4) on 1.2
     * gives "1.2".
     */
    public String toString(int fieldCount) {
        switch (fieldCount) {
            case 0:
                return "";

            case 1:
                return Integer.toString(_Major);

            case 2:
                return _Major + "." + _Minor;

            case 3:
                return _Build == -1 ? _Major + "." + _Minor : _Major + "." + _Minor + "." + _Build;

            case 4:
                return _Revision == -1 ? toString(3) : _Major + "." + _Minor + "." + _Build
                        + "." + _Revision;
        }
        if (fieldCount < 0) {
            return "";
        }
        if (_Build == -1) {
            return toString(2);
        }
        if (_Revision == -1) {
            return toString(3);
        }
        return toString(4);
    }
}
