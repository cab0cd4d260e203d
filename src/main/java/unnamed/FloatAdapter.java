package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads float values also when sent as strings ("0.5") or booleans (1/0). Null or unreadable input
 * gives null when {@code nullable} (for Float), otherwise 0 (for float).
 */
public class FloatAdapter extends TypeAdapter<Float> {

  private final boolean nullable;

  public FloatAdapter(boolean nullable) {
    this.nullable = nullable;
  }

  @Override
  public void write(JsonWriter out, Float value) throws IOException {
    out.value(value);
  }

  @Override
  public Float read(JsonReader in) throws IOException {
    JsonToken token = in.peek();
    if (token == JsonToken.BOOLEAN) {
      return in.nextBoolean() ? 1 : 0f;
    }
    if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
      String text = in.nextString().trim();
      try {
        return Float.parseFloat(text);
      } catch (NumberFormatException e) {
        return fallback();
      }
    }
    in.skipValue();
    return fallback();
  }

  private Float fallback() {
    return nullable ? null : 0f;
  }
}
