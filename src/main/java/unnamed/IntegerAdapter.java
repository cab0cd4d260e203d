package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads int values also when sent as strings ("12") or booleans (1/0). Null or unreadable input
 * gives null when {@code nullable} (for Integer), otherwise 0 (for int).
 */
public class IntegerAdapter extends TypeAdapter<Integer> {

  private final boolean nullable;

  public IntegerAdapter(boolean nullable) {
    this.nullable = nullable;
  }

  @Override
  public void write(JsonWriter out, Integer value) throws IOException {
    out.value(value);
  }

  @Override
  public Integer read(JsonReader in) throws IOException {
    JsonToken token = in.peek();
    if (token == JsonToken.BOOLEAN) {
      return in.nextBoolean() ? 1 : 0;
    }
    if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
      String text = in.nextString().trim();
      try {
        return parse(text);
      } catch (NumberFormatException e) {
        return fallback();
      }
    }
    in.skipValue();
    return fallback();
  }

  /**
   * Whole numbers sent with a fraction ("3.0") are cut to their integer part.
   */
  private static Integer parse(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return (int) Double.parseDouble(text);
    }
  }

  private Integer fallback() {
    return nullable ? null : 0;
  }
}
