package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads double values also when sent as strings ("0.5") or booleans (1/0). Null or unreadable input
 * gives null when {@code nullable} (for Double), otherwise 0 (for double).
 */
public class DoubleAdapter extends TypeAdapter<Double> {

  private final boolean nullable;

  public DoubleAdapter(boolean nullable) {
    this.nullable = nullable;
  }

  @Override
  public void write(JsonWriter out, Double value) throws IOException {
    out.value(value);
  }

  @Override
  public Double read(JsonReader in) throws IOException {
    JsonToken token = in.peek();
    if (token == JsonToken.BOOLEAN) {
      return in.nextBoolean() ? 1 : 0d;
    }
    if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
      String text = in.nextString().trim();
      try {
        return Double.parseDouble(text);
      } catch (NumberFormatException e) {
        return fallback();
      }
    }
    in.skipValue();
    return fallback();
  }

  private Double fallback() {
    return nullable ? null : 0d;
  }
}
