#include <stdio.h>

int main(void)
{
	char text[16];
	float value = 0;

	printf("count %d\n", 3);
	printf("value %.2f\n", value);
	snprintf(text, sizeof text, "%5.1f", value);
	sscanf(text, "%f", &value);
	return 0;
}
